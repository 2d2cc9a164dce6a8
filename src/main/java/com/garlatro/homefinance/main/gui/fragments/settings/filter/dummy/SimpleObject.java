/*
 * A mutable tree node that carries an id, a name, an image string, a group flag and a checked
 * flag. It links up through a parent reference and down through a list of children. The parent and
 * children links are set separately, so keeping both sides of a link in step is left to the code
 * that builds the tree.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy;

import java.util.ArrayList;

public class SimpleObject {

    private String mId;
    private SimpleObject mParent;
    private ArrayList<SimpleObject> mChildren;
    private String mName;
    private String mImage;
    private boolean mIsGroup;
    private boolean mIsChecked;

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean checked) {
        mIsChecked = checked;
    }

    public SimpleObject getParent() {
        return mParent;
    }

    public void setParent(SimpleObject parent) {
        mParent = parent;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public void setGroup(boolean group) {
        mIsGroup = group;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public ArrayList<SimpleObject> getChildren() {
        return mChildren;
    }

    public void setChildren(ArrayList<SimpleObject> children) {
        this.mChildren = children;
    }

    /**
     * Copies only the five value fields from the source. This node's parent and children links
     * stay as they were, so the node keeps its own place in its tree. A null source throws
     * NullPointerException on the first getter.
     */
    public void copyFrom(SimpleObject source) {
        mId = source.getId();
        mName = source.getName();
        mImage = source.getImage();
        mIsGroup = source.isGroup();
        mIsChecked = source.isChecked();
    }
}
