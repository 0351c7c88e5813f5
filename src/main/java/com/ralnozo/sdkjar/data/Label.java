/*
 * Plain holder of a text, which starts empty, and a count, which starts at 0, with getters and
 * setters and no other logic.
 */
package com.ralnozo.sdkjar.data;

public class Label
{
    private String text = "";
    private int count = 0;

    public String getText()
    {
        return text;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getCount()
    {
        return count;
    }
}
