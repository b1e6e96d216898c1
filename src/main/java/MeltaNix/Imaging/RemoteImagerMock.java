package MeltaNix.Imaging;

import MeltaNix.Communication.CommandPacketRouter;

/** A remote imager for a router that is not connected; the imager then keeps its state in an ImagerStateMock. */
class RemoteImagerMock extends RemoteImager
{
	/**
	 * With no body of its own, all behaviour comes from RemoteImager; the subclass only marks the
	 * unconnected case.
	 */
	RemoteImagerMock(CommandPacketRouter router)
	{
		super(router);
	}
}
