/*
 * Lists the account's registered devices in a checkable list and tracks which ones the user has
 * picked. refresh sends a request to the devices endpoint, and parseDevices builds a fresh list
 * from a successful response. It then hands that list to the handler, which swaps it in, drops the
 * selection and reports the device limit and count to the host fragment. getView and
 * toggleSelection apply one rule: a device with hardware authentication, or whose id matches the
 * account's own device id, can't be selected. Every selection change pushes the new count to the
 * host so its remove button can follow.
 */
package app.epg;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.config.remote.RemoteConfig;
import app.epg.model.Announcement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceAdapter extends BaseAdapter {

    public final VideoFragment host;

    /**
     * Created with the constructing thread's looper; parseDevices posts to it so the list swap
     * runs on that thread rather than on the one delivering the response.
     */
    public final Handler handler = new Handler();

    public final ArrayList<Announcement> selectedDevices = new ArrayList<Announcement>();

    public List<Announcement> devices = new ArrayList<Announcement>();

    public DeviceAdapter(VideoFragment host) {
        this.host = host;
    }

    public int getCount() {
        return devices.size();
    }

    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        return position < devices.size() ? devices.get(position) : null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Announcement device = devices.get(position);
        if (convertView == null) {
            convertView = host.getLayoutInflater().inflate(R.layout.item_my_devices, parent, false);
        }
        // The row's tag is its device, rebound on every call because a recycled row arrives still
        // tagged with an earlier one.
        convertView.setTag(device);
        CheckBox checkBox = convertView.findViewById(R.id.checkBox);
        TextView deviceBrand = convertView.findViewById(R.id.myDeviceBrand);
        TextView deviceModel = convertView.findViewById(R.id.myDeviceModel);
        TextView deviceSerial = convertView.findViewById(R.id.myDeviceSerial);
        TextView deviceActivation = convertView.findViewById(R.id.myDeviceActivation);
        // A device can't be selected when it has hardware authentication or it is the current device, by id.
        checkBox.setEnabled(!device.hasHardwareAuthentication && !device.id.equals(host.host.account().getDeviceId()));
        checkBox.setChecked(selectedDevices.contains(device));
        deviceBrand.setText(device.brand);
        deviceModel.setText(device.model);
        deviceSerial.setText(device.macAddress);
        deviceActivation.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(device.activationDate));
        // Activated state mirrors the checkbox, so a selected row is also styled as selected.
        convertView.setActivated(selectedDevices.contains(device));
        return convertView;
    }

    public void toggleSelection(Announcement device) {
        if (!device.hasHardwareAuthentication && !device.id.equals(host.host.account().getDeviceId())) {
            if (selectedDevices.contains(device)) {
                selectedDevices.remove(device);
            } else {
                selectedDevices.add(device);
            }
            // Redraws the rows so the checkbox and activated state follow the change.
            notifyDataSetChanged();
            host.updateRemoveDeviceButton(selectedDevices.size());
        }
    }

    public void refresh() {
        host.host.getApiClient().newRequest(RemoteConfig.devicesEndpoint).sendAsync(this::parseDevices);
    }

    public final void parseDevices(JSONObject response) {
        try {
            if (response != null && "success".equals(response.getString("status"))) {
                List<Announcement> devices = new ArrayList<Announcement>();
                // The limit sits under data while records sits at the top level; any missing key
                // or wrong type throws JSONException, which abandons the whole response and leaves
                // the current list as it was.
                int maxDevices = response.getJSONObject("data").getInt("maxDevices");
                JSONArray records = response.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    devices.add(new Announcement(
                            record.getString("id"),
                            record.getString("brand"),
                            record.getString("model"),
                            record.getString("macAddress"),
                            new Date(record.getLong("insertion")),
                            record.getBoolean("hasHardwareAuthentication")
                    ));
                }
                handler.post(() -> {
                    // The selection is emptied because the new list holds newly built Announcement
                    // objects, and the button count is reset to 0 to match.
                    selectedDevices.clear();
                    this.devices = devices;
                    notifyDataSetChanged();
                    host.updateDevicesData(maxDevices, devices.size());
                    host.updateRemoveDeviceButton(0);
                });
            }
        } catch (JSONException e) {
        }
    }
}
