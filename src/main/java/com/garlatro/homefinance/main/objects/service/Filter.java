// A row of the journal filter: its name and the entry name of its image.
package com.garlatro.homefinance.main.objects.service;

public class Filter {
    private final String mName;
    private final String mImage;

    public Filter(String name, String image) {
        mName = name;
        mImage = image;
    }

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }
}
