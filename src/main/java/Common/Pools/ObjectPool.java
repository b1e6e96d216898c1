package Common.Pools;

import Common.IObjectFactory;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuses objects made by the factory; a new one is made only when none is free.
 */
public class ObjectPool<T>
{
	private final IObjectFactory<T> __Factory;
	private final ConcurrentLinkedQueue<T> __Free = new ConcurrentLinkedQueue<T>();

	public ObjectPool(IObjectFactory<T> factory)
	{
		if (factory == null)
		{
			throw new IllegalArgumentException("factory");
		}
		__Factory = factory;
	}

	/**
	 * The queue is thread-safe and unbounded. Reused objects keep the state they had when freed.
	 */
	public T Allocate()
	{
		T result = __Free.poll();
		return result != null ? result : __Factory.Create();
	}

	public void Free(T object)
	{
		// ConcurrentLinkedQueue does not accept null, so null is skipped.
		if (object != null)
		{
			__Free.add(object);
		}
	}
}
