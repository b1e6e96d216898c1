/*
 * Checks three things: a buffer allocated for two consumers stays taken until freed twice, surplus
 * or foreign frees change nothing, and FreeAllIgnoringOwners releases it regardless of owners.
 */
package Common.Buffers;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class CopyBufferManagerTest
{
	@Test
	void ABufferReadForTwoConsumersReturnsAfterTheSecondFree()
	{
		CopyBufferManager manager = CopyBufferManager.Instance();
		manager.Configure(1, 1024, new ByteBuffer[0]);
		CopyBuffer buffer = manager.Allocate(2);
		manager.Free(buffer);
		assertTrue(manager.GetBuffersState().startsWith("Copy buffers: 0 of 1 free"));
		manager.Free(buffer);
		// A third Free after the buffer is already free still leaves only one buffer to hand out.
		manager.Free(buffer);
		assertSame(buffer, manager.Allocate(1));
		assertTrue(manager.GetBuffersState().startsWith("Copy buffers: 0 of 1 free"));
		manager.FreeAllIgnoringOwners();
		assertSame(buffer, manager.Allocate(1));
		manager.Free(new CopyBuffer(512));
		assertTrue(manager.GetBuffersState().startsWith("Copy buffers: 0 of 1 free"));
	}
}
