package MeltaNix.Imaging;

/** The state of an imager whose remote imager is a RemoteImagerMock. */
class ImagerStateMock extends ImagerState
{
}
