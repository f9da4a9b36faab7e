package com.mivorio.dev710560.app829175;

/**
 * This fallback fills only the title and description and clears the other info fields.
 */
final class Audio362180$18 implements Runnable {

	final Audio362180 owner;
	final AudioItem item;
	
	Audio362180$18(Audio362180 ownerac, AudioItem audioitem) {
		owner = ownerac;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio362180.access$5300(owner);
		// Here access$5500 runs before the fields are set, unlike in the callback.
		Audio362180.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoGenre = "";
		owner.infoDescription = item.description;
		Audio362180.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
