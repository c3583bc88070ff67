/*
 * Binds a list of newline-separated device strings to list rows. The first line picks an icon and
 * the second and third lines become the row text. getView reuses the recycled row when one is
 * given, otherwise inflates item_device, then splits the item and fills the image and text views.
 */
package com.solmedor.androidtv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private List<String> mDevices;

    public DeviceAdapter(Context context, List<String> devices) {
        super(context, 0, devices);
        mContext = context;
        mDevices = devices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
        }

        String device = mDevices.get(position);
        ImageView imgIcon = convertView.findViewById(R.id.CargaImagen);
        TextView tvInfo = convertView.findViewById(R.id.sample_title);

        String[] lines = device.split("\n");
        // Items with fewer than three lines leave the row as it is, so a recycled row keeps the
        // icon and text of whatever item it showed before.
        if (lines.length >= 3) {
            String model = lines[0].trim();
            int resId = getIconResource(model);
            // A zero id means no icon is known for this model, so the image is removed from the
            // layout instead of left empty.
            if (resId != 0) {
                imgIcon.setImageResource(resId);
                imgIcon.setVisibility(View.VISIBLE);
            } else {
                imgIcon.setVisibility(View.GONE);
            }
            tvInfo.setText(lines[1] + "\n" + lines[2]);
        }
        return convertView;
    }

    /**
     * Maps the trimmed first line to a drawable. Only "phone" has one, and the 0 returned for
     * anything else makes getView hide the icon.
     */
    private int getIconResource(String model) {
        switch (model) {
            case "phone":
                return R.drawable.ic_baseline_phonelink_24;
            default:
                return 0;
        }
    }
}
