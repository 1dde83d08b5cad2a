/*
 * Adapts StoryModel entries to rows that show a profile picture, a name and a decoded full name.
 * The rows can be narrowed by matching search text against the keys of a map given to refresh.
 * refresh must run before filter, because it supplies the map that filter reads. After filtering,
 * a model stays only when its name equals one of the keys that still match.
 */
package com.obdavia.storysavernew;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.obdavia.storysavernew.Model.StoryModel;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lists story owners from storyModels; filter narrows it to the owners whose names are left in
 * the username list, and refresh shows the caller's whole list again.
 */
public class ListAdapter extends BaseAdapter
{

    public Activity activity;
    public List<String> username=new ArrayList<>();
    /**
     * Static, so it is shared by all instances, and each constructor overwrites it with its
     * activity's inflater.
     */
    private static LayoutInflater inflater=null;
    StoryModel storyModel;
    /**
     * Only the keys of this map are read, as the names to search; its values are never used here.
     */
    private HashMap<String ,String> data;

    List<StoryModel> storyModels=new ArrayList<>();
    /**
     * The full, unfiltered list; storyModels points either to this list or to a filtered copy made
     * by filter.
     */
    private List<StoryModel> allStoryModels;




    /**
     * Keeps the caller's list rather than copying it, so changes the caller makes show after
     * notifyDataSetChanged (after refresh while a filter is on).
     */
    public ListAdapter(Activity a,List<StoryModel> storyModels)
    {
        activity = a;

        this.storyModels=storyModels;
        allStoryModels=storyModels;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        return storyModels.size();
    }

    public Object getItem(int position)
    {
        // Returns the position itself, not the StoryModel stored at that position.
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        // Reuses the recycled row when the list passes one and inflates a new row only when none
        // is given.
        if (convertView == null)
            vi = inflater.inflate(R.layout.main_list_adapter, null);

        CircularImageView imageView=vi.findViewById(R.id.img);
        TextView textView= vi.findViewById(R.id.username);

        textView.setText(storyModels.get(position).getName());
        TextView fullname= vi.findViewById(R.id.fullname);

        // The full name is stored URL-encoded; for example "Jane%20Doe" or "Jane+Doe" both decode
        // to "Jane Doe", using the platform default charset.
        fullname.setText(URLDecoder.decode(storyModels.get(position).getFullname()));
        Picasso.with(activity.getApplicationContext()).load(storyModels.get(position).getProfielpic()).placeholder(R.mipmap.empty_photo).into(imageView);

        return vi;
    }

    //AutoSearch Filter


    public void filter(String charText) {
        username.clear();
        // Empty text keeps every key; otherwise the match is a case-sensitive substring test, so
        // with keys "anna" and "bob", "an" keeps only "anna" and "An" keeps neither.
        if (charText.length() == 0) {
            username.addAll(data.keySet());
        }
        else
        {
            for (Iterator<String> it =data.keySet().iterator(); it.hasNext(); )
            {
                String find = it.next();
                if (find.contains(charText))
                {
                    username.add(find);
                }
            }
        }
        // Builds a new list so allStoryModels stays whole; models that share a kept name are all
        // kept, and models with no matching key are dropped.
        storyModels=new ArrayList<>();
        for (StoryModel model : allStoryModels)
            if (username.contains(model.getName()))
                storyModels.add(model);
        notifyDataSetChanged();
    }




    public void refresh(HashMap<String ,String> data)
    {
        this.data=data;
        // Clears any filter by pointing back at the full list and restoring every key as a
        // username.
        storyModels=allStoryModels;
        username.clear();
        username.addAll(this.data.keySet());
        notifyDataSetChanged();
    }
}
