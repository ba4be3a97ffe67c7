/*
 * Lists the photo files on a network device as checkable rows. The listing is fetched as XML from
 * Constant.VIDEO_LIST, converted to JSON and parsed with Gson into file beans. loadData fills two
 * parallel lists: list holds the beans the adapter binds and photoList holds their names, both
 * indexed by row position, which the selection maps also use as keys. The flag field tells the
 * adapter and the click handler which bean class list holds. A row click opens a dialog to view,
 * download or delete one photo, and three buttons act on all checked rows; deletes go out as GET
 * requests on VLCApplication.queue.
 */
package com.example.administrator.dazhi_dvr.module.sd.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.phone.ui.Phone_PhotoPlay;
import com.example.administrator.dazhi_dvr.module.sd.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.sd.bean.VideoListInfo;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalListDialog;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class PhotoList extends BaseFragment {
    private CommonAdapter adapter;
    private ListView photoListView;
    private List<String> photoList;
    /**
     * Raw list holding either VideoListInfo or OneVideoListInfo FileBean objects, never a mix, as
     * chosen by flag; photoList holds the same files' names at the same positions.
     */
    private List list;
    private String name;
    /**
     * Scratch beans: the _List ones are reassigned for every row bound in convert, the others on
     * every row click.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean, fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean, oneFileBean_List;
    private Handler handler;
    private String[] mStringItems;
    /**
     * Like photoName and time, overwritten for each row during binding, so it only holds the
     * values of the row bound last.
     */
    private int size;
    private String thumbnail_url;
    /**
     * Built when a row is clicked or during a bulk delete, and read when the request is created.
     */
    private String delete_url;
    private String photoName;
    private String time;
    private RadioButton selectDelete, selectLook, selectDowload;
    private ArrayList<String> selectList;
    private LinearLayout deleteProgressBar;
    /**
     * True while list holds VideoListInfo beans, false for OneVideoListInfo beans; a value that
     * does not match the contents makes the casts in convert and onItemClick throw
     * ClassCastException.
     */
    private boolean flag = true;
    /**
     * Carries a single name to MultiSelectDowload; it is filled just before and cleared just after
     * that activity is started.
     */
    private ArrayList<String> radioList;
    /**
     * Checked state per row position, kept so a recycled row view shows the right box; a missing
     * key means unchecked.
     */
    private HashMap<Integer, Boolean> stateMap;
    /**
     * Checked rows, with the position as both key and value; the three buttons read the values to
     * look up names in photoList.
     */
    private Map<Integer, Integer> selectMap;
    // Requests of the running bulk delete that have answered, failed ones included.
    private int answered;

    @Override
    protected int setViewId() {
        return R.layout.photo_list_layout;
    }

    @Override
    protected void findView(View view) {
        photoListView = view.findViewById(R.id.photo_list);
        deleteProgressBar = view.findViewById(R.id.deleteProgressBar);
        selectDelete = view.findViewById(R.id.photo_select_delete);
        selectLook = view.findViewById(R.id.photo_select_look);
        selectDowload = view.findViewById(R.id.photo_select_dowload);
    }

    @Override
    protected void init() {
        radioList = new ArrayList<>();
        stateMap = new HashMap<>();
        selectMap = new HashMap<>();
        // Entries in the order the switch in onItemClick expects: 0 opens the viewer, 1 downloads,
        // 2 deletes, and 3 has no case, so it only closes the dialog.
        mStringItems = new String[4];
        mStringItems[0] = getString(R.string.zaixianchakan);
        mStringItems[1] = getString(R.string.xiazai);
        mStringItems[2] = getString(R.string.shanchu);
        mStringItems[3] = getString(R.string.quxiao);
        photoList = new ArrayList<>();
        selectList = new ArrayList<>();
        list = new ArrayList();
        // Binds one row: reads the bean of the class flag selects, builds the thumbnail address,
        // writes name and size text, then restores the checkbox from stateMap.
        adapter = new CommonAdapter(getActivity(), list, R.layout.photo_item) {
            @Override
            public void convert(ViewHolder helper, int position, Object item) {
                if (flag) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(position);
                    photoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                    time = fileBean_List.getTIME();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(position);
                    photoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                    time = oneFileBean_List.getTIME();
                }

                // The thumbnail address form depends on whether getWifiSsid reports 1 or 2.
                if (VLCApplication.getWifiSsid() == 1) {
                    thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/" + photoName + "?custom=1&cmd=4001";
                } else if (VLCApplication.getWifiSsid() == 2) {
                    // Drops the extension: a name such as A.JPG gives A, so the thumbnail is
                    // A_net.jpg; the name must contain a dot, since indexOf returning -1 makes
                    // substring throw.
                    String substring = photoName.substring(0, photoName.indexOf("."));
                    thumbnail_url = "http://192.168.1.254:8080/mnt/extsd/photo/.thumb/" + substring + "_net.jpg";
                }
                helper.setImageByUrl(R.id.photo_img, thumbnail_url, getActivity());
                helper.setText(R.id.photo_name, photoName);
                // size / 1024 is integer division, so bytes are floored to whole KiB first:
                // 3,500,000 bytes gives 3417, then 3417 / 1024.0 is about 3.3369, which the next
                // line rounds half up to 3.34.
                double photoSize = size / 1024 / 1024.0;
                double finalSize = new BigDecimal(photoSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                helper.setText(R.id.photo_size, time + "  " + finalSize + "MB");


                final CheckBox checkBox = helper.getView(R.id.sd_photo_select);
                // The listener is set before the setChecked calls below, so restoring the state
                // also writes the same value back into both maps for this position; because the
                // recycled view's old listener is replaced first, the restore never touches the
                // previous row's entries.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectMap.put(position, position);
                        } else {
                            selectMap.remove(position);
                        }
                        stateMap.put(position, isChecked);
                    }
                });

                // An absent entry means the row was never toggled, so it shows unchecked.
                if (stateMap.get(position) != null) {
                    if (stateMap.get(position)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                } else {
                    checkBox.setChecked(false);
                }
            }
        };
        photoListView.setAdapter(adapter);
        // A message switches the list to single-file beans, as a one-entry listing does
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message content is ignored, and any message switches the fragment to
                // single-file beans. The next multi-file listing sets flag back to true.
                flag = false;
            }
        };
    }

    @Override
    protected void initEvents() {
        selectDowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so names from an earlier action do not carry over.
                selectList.clear();
                if (!selectMap.isEmpty()) {
                    // Names are collected in the map's iteration order, not in row order or the
                    // order they were checked.
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int entryValue = (int) entry.getValue();
                        selectList.add(photoList.get(entryValue));
                    }
                    // The checked names go to MultiSelectDowload under multi_list.
                    Intent intent = new Intent(getActivity(), MultiSelectDowload.class);
                    intent.putExtra("multi_list", selectList);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.null_multi_select, Toast.LENGTH_SHORT).show();
                }
            }
        });
        selectLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectList.clear();
                if (!selectMap.isEmpty()) {
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int entryValue = (int) entry.getValue();
                        selectList.add(photoList.get(entryValue));
                    }
                    // Only the checked names are sent, with no photo_position, unlike the dialog's
                    // view entry, which sends the whole list and the clicked index.
                    Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                    intent.putExtra("photo_list", selectList);
                    intent.putExtra("tag", 1);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.null_multi_select, Toast.LENGTH_SHORT).show();
                }
            }
        });
        selectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectList.clear();
                if (!selectMap.isEmpty()) {
                    // Stays visible until the last delete request of this batch has answered.
                    deleteProgressBar.setVisibility(View.VISIBLE);
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int entryValue = (int) entry.getValue();
                        selectList.add(photoList.get(entryValue));
                    }
                    // Starts the count at zero for this batch; the batch counts as done when it
                    // reaches selectList.size().
                    answered = 0;
                    // One GET per selected name, all queued at once; the reply body is not read,
                    // so any answer counts toward the total.
                    for (int i = 0; i < selectList.size(); i++) {
                        if (VLCApplication.getWifiSsid() == 1) {
                            delete_url = "http://192.168.1.254/CARDV/PHOTO/" + selectList.get(i) + "?del=1";
                        } else if (VLCApplication.getWifiSsid() == 2) {
                            delete_url = "http://192.168.1.254/?custom=1&cmd=4003&str=/CARDV/PHOTO/" + selectList.get(i);
                        }
                        StringRequest stringrequest = new StringRequest(Request.Method.GET, delete_url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (getActivity() == null) return;  // the screen was left meanwhile
                                        // Reload the listing once every delete request has answered,
                                        // or failed (below); they may answer in any order
                                        if (++answered == selectList.size()) {
                                            // All four collections are cleared before reloading,
                                            // because loadData appends to list and photoList, and
                                            // positions shift once files are gone.
                                            list.clear();
                                            photoList.clear();
                                            stateMap.clear();
                                            selectMap.clear();
                                            loadData();
                                            deleteProgressBar.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), R.string.deleteall, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                                // Failures count toward the same total, so a batch with failed
                                // requests still finishes and reloads, just without the success
                                // toast.
                                if (++answered == selectList.size()) {
                                    list.clear();
                                    photoList.clear();
                                    stateMap.clear();
                                    selectMap.clear();
                                    loadData();
                                    deleteProgressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        VLCApplication.queue.add(stringrequest);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.null_multi_select, Toast.LENGTH_SHORT).show();
                }
            }
        });
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int itemPosition, long id) {
                // Picks the bean class the same way convert does.
                if (flag) {
                    fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(itemPosition);
                    name = fileBean.getNAME();
                } else {
                    oneFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(itemPosition);
                    name = oneFileBean.getNAME();
                }

                // Built now and read when the delete entry is chosen; name is a field, so it holds
                // the name of the row clicked last.
                if (VLCApplication.getWifiSsid() == 1) {
                    delete_url = "http://192.168.1.254/CARDV/PHOTO/" + name + "?del=1";
                } else if (VLCApplication.getWifiSsid() == 2) {
                    delete_url = "http://192.168.1.254/?custom=1&cmd=4003&str=/CARDV/PHOTO/" + name;
                }
                final NormalListDialog dialog = new NormalListDialog(getActivity(), mStringItems);
                dialog.title(name).layoutAnimation(null).show();
                // Touches outside the dialog do not close it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnOperItemClickL(new OnOperItemClickL() {
                    @Override
                    public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Dismissed first for every entry, including position 3, which does
                        // nothing else.
                        dialog.dismiss();
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                                // Sends the full name list, with the clicked index as
                                // photo_position.
                                intent.putExtra("photo_list", (Serializable) photoList);
                                intent.putExtra("photo_position", itemPosition);
                                intent.putExtra("tag", 1);
                                startActivity(intent);
                                break;
                            case 1:
                                radioList.add(name);
                                Intent intentDownload = new Intent(getActivity(), MultiSelectDowload.class);
                                intentDownload.putExtra("multi_list", radioList);
                                startActivity(intentDownload);
                                radioList.clear();
                                break;
                            case 2:
                                StringRequest stringrequest = new StringRequest(Request.Method.GET, delete_url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                if (getActivity() == null) return;
                                                // The device answers in XML; after conversion, a
                                                // Function.Status of 0 is taken as success and any
                                                // other value as failure.
                                                JSONObject object = XmlToJson.convertXml2Json(response);
                                                try {
                                                    int status = object.getJSONObject("Function").getInt("Status");
                                                    if (status == 0) {
                                                        // Removes the row from both parallel lists at the
                                                        // position captured when the row was clicked, then
                                                        // updates the selection maps for that position.
                                                        list.remove(itemPosition);
                                                        photoList.remove(itemPosition);
                                                        removeCheck(selectMap, stateMap, itemPosition);
                                                        adapter.notifyDataSetChanged();
                                                        Toast.makeText(getActivity(), R.string.shanchuchenggon, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(getActivity(), R.string.shanchushibai, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    // A reply without Function or Status ends here and
                                                    // is only logged; the list stays as it was.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) return;
                                        Toast.makeText(getActivity(), R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                VLCApplication.queue.add(stringrequest);
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {
        // Results are appended to list and photoList, so a caller reloading the listing clears
        // both first, as the bulk delete does.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.VIDEO_LIST,
                new Response.Listener<String>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response);
                        final String photoStr = json.toString();
                        // A listing with no JPG or jpg text leaves the lists untouched, though the
                        // adapter is still notified below.
                        if (photoStr.contains("JPG") || photoStr.contains("jpg")) {
                            // Several files come as a JSON array, a single file as a plain object
                            if (photoStr.contains("[{\"File\"")) {
                                // Back to multi-file beans after a one-file listing
                                flag = true;
                                Gson gson = new Gson();
                                VideoListInfo videoListInfo = gson.fromJson(photoStr, VideoListInfo.class);
                                List<VideoListInfo.LISTBean.ALLFileBean> allFile = videoListInfo.getLIST().getALLFile();
                                for (int i = 0; i < allFile.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                                    String name = file.getNAME();
                                    // This local flag hides the field of the same name; it only
                                    // tests whether this file name has a photo extension, so other
                                    // files in the listing are dropped.
                                    boolean flag = name.contains("JPG") || name.contains("jpg");
                                    if (flag) {
                                        list.add(file);
                                    }
                                }
                                // Builds photoList from all of list, so the two match position for
                                // position.
                                for (int i = 0; i < list.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBeanItem = (VideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(i);
                                    final String fileBeanItemNAME = fileBeanItem.getNAME();
                                    photoList.add(fileBeanItemNAME);
                                }
                            } else {
                                // The flag switches before the adapter is notified below, so the
                                // row is bound as a OneVideoListInfo bean.
                                flag = false;
                                Gson gs = new Gson();
                                OneVideoListInfo oneVideoListInfo = gs.fromJson(photoStr, OneVideoListInfo.class);
                                // In this form ALLFile is a single object rather than an array, so
                                // there is exactly one file to check.
                                OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFile = oneVideoListInfo.getLIST().getALLFile().getFile();
                                String oneName = oneFile.getNAME();
                                boolean oneFlag = oneName.contains("JPG") || oneName.contains("jpg");
                                if (oneFlag) {
                                    list.add(oneFile);
                                }
                                for (int i = 0; i < list.size(); i++) {
                                    OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBeanItem = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(i);
                                    final String oneFileBeanItemNAME = oneFileBeanItem.getNAME();
                                    photoList.add(oneFileBeanItemNAME);
                                }
                            }
                        }
                        // Refreshes the rows whichever branch ran; convert reads flag, which is
                        // already set for the new contents.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is shown if the fragment has already left its activity.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringrequest);
    }
}
