package com.mivorio.dev442089.app485343;

/** Receives the result of an AssetMetadataTask or a RemoteInfoTask. */
interface MetadataListener {

	/** Called on the main thread; metadata is null when the file has no tags or can't be read. */
	void onMetadata(TrackMetadata metadata);
}
