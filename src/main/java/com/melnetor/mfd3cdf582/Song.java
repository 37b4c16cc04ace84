/*
 * Holds one song-history row. The constructor takes time last, after both image URLs.
 */
package com.melnetor.mfd3cdf582;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
