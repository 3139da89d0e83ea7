/*
 * Holds one banner entry; its fields are package-private so BannerParser fills them directly,
 * while outside code can only read them.
 */
package com.dorvifen.network.banner;

public class BannerInfo {
	
	
	int id;
	int popupId;
	String bannerImage;
	String title;
	
	public int getId(){
		return id;
	}
	public int getPopupId(){
		return popupId;
	}
	public String getBannerImage(){
		return bannerImage;
	}	
	public String getTitle(){
		return title;
	}
	
}
