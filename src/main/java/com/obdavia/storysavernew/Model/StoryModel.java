package com.obdavia.storysavernew.Model;

/**
 * One followed account that has a story up: its id, user name, full name and picture URL.
 */
public class StoryModel
{
    private final String id, name, fullname, profielpic;

    public StoryModel(String id, String name, String fullname, String profielpic)
    {
        this.id = id;
        this.name = name;
        this.fullname = fullname;
        this.profielpic = profielpic;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getFullname()
    {
        return fullname;
    }

    public String getProfielpic()
    {
        return profielpic;
    }
}
