/*
 * Adapter that shows a list of one of four profile lookup types as spinner rows. The Type given to
 * the constructor decides which class getView casts each element to, so the list must hold only
 * that class. Each row shows the element's name and, when clicked, passes the element's id and
 * name to the registered listener.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.util.ProfileUtils;

import java.util.List;

public class EditProfileArrayUtilAdapter extends BaseAdapter {
    private OnItemClickListener mOnItemClickListener;
    private LayoutInflater mInflater;

    private List<?> mObjects;
    /**
     * Selects the cast in getView; any value other than the first three is handled as
     * LICENSE_TYPE.
     */
    private Type mType;

    public enum Type {
        NATIONALITY,
        COUNTRY,
        MARITAL_STATUS,
        LICENSE_TYPE,
    }

    public EditProfileArrayUtilAdapter(Context context, List<?> objects, Type type) {
        mInflater = LayoutInflater.from(context);
        mType = type;
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return mObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id; it is not the element's own id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int id;
        String name;

        // If the list elements do not match mType, the cast throws ClassCastException.
        if(mType == Type.NATIONALITY) {
            ProfileUtils.Builder.Nationality object = (ProfileUtils.Builder.Nationality) mObjects.get(position);
            id = object.getId();
            name = object.getName();
        }
        else if(mType == Type.COUNTRY) {
            ProfileUtils.Builder.Country object = (ProfileUtils.Builder.Country) mObjects.get(position);
            id = object.getId();
            name = object.getName();
        }
        else if(mType == Type.MARITAL_STATUS) {
            ProfileUtils.Builder.MaritalStatus object = (ProfileUtils.Builder.MaritalStatus) mObjects.get(position);
            id = object.getId();
            name = object.getName();
        }
        else {
            ProfileUtils.Builder.LicenseType object = (ProfileUtils.Builder.LicenseType) mObjects.get(position);
            id = object.getId();
            name = object.getName();
        }

        // convertView is ignored, so a new row is inflated on every call.
        View v = mInflater.inflate(R.layout.item_spinner, viewGroup, false);
        ((TextView) v.findViewById(R.id.text_title)).setText(name);

        // The click handler captures this row's id and name when the row is built.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, clicks are dropped.
                if(mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(id, name);
            }
        });

        return v;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int id, String name);
    }
}
