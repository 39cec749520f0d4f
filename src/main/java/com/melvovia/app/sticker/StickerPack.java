/*
 * Holds one pack's identifier, name, publisher and sticker file names, and flattens them into a
 * Parcel so the pack can travel in an Intent extra. The order in which writeToParcel writes the
 * fields must match the order in which the private constructor reads them.
 */
package com.melvovia.app.sticker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A sticker pack from assets/contents.json; its sticker files are under assets/<identifier>/.
 */
public class StickerPack implements Parcelable {

	public String identifier;
	public String name;
	public String publisher;
	public ArrayList<String> stickers = new ArrayList<String>();

	public StickerPack(String identifier, String name, String publisher) {
		this.identifier = identifier;
		this.name = name;
		this.publisher = publisher;
	}

	private StickerPack(Parcel in) {
		identifier = in.readString();
		name = in.readString();
		publisher = in.readString();
		// Fills the list already created by the field initializer rather than replacing it.
		in.readStringList(stickers);
	}

	public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
		@Override
		public StickerPack createFromParcel(Parcel in) {
			return new StickerPack(in);
		}

		@Override
		public StickerPack[] newArray(int size) {
			return new StickerPack[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor.
		dest.writeString(identifier);
		dest.writeString(name);
		dest.writeString(publisher);
		dest.writeStringList(stickers);
	}
}
