// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.plus.model.people;

/**
 * Unlike the real Person interface, this stub is a plain class that tests build, with just a name,
 * an email and an image.
 */
public class Person {
    public static class Image {
        private final String url;

        Image(String url) { this.url = url; }
        public String getUrl() { return url; }
    }

    private final String displayName, email;
    private final Image image;

    public Person(String displayName, String email, String imageUrl) {
        this.displayName = displayName;
        this.email = email;
        this.image = new Image(imageUrl);
    }

    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public Image getImage() { return image; }
}
