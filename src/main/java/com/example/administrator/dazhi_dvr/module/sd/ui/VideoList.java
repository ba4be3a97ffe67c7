/*
 * Lists the video files a device reports over HTTP and lets the user play, download or delete one
 * file from a per-row dialog, or play, download or delete several checked rows at once. loadData
 * sends Constant.VIDEO_LIST through the shared Volley queue and converts the XML reply to JSON. It
 * fills list with file beans and videoList with their names in the same order, skipping names
 * containing JPG or jpg, and the adapter then binds rows from list. The flag field records which
 * bean class list holds, and both row binding and item clicks cast by it. Checked rows are tracked
 * by adapter position in selectMap and stateMap, and the bulk buttons map those positions through
 * videoList to names.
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
import android.widget.ImageView;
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
import com.example.administrator.dazhi_dvr.module.phone.ui.PlayerActivity;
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

/**
 * 视频列表
 */

public class VideoList extends BaseFragment {

    private ListView videoListView;
    private LinearLayout videoDeleteProgressBar;
    /**
     * Scratch list for the dialog's single download: it gets the clicked name, is handed to the
     * download screen and is cleared again right after.
     */
    private List<String> radioList;
    private String playOnline;
    private String name;
    /**
     * Set on every row click for the dialog's delete option and reassigned for each name in a bulk
     * delete; each StringRequest takes the value it has when the request is built.
     */
    private String delete_url;
    /**
     * True while list holds VideoListInfo beans (the array reply form) and false while it holds
     * OneVideoListInfo beans; every cast of an element of list depends on it.
     */
    private boolean flag = true;
    /**
     * Any message delivered to this handler sets flag to false, so later binding and clicks cast
     * elements of list as OneVideoListInfo beans.
     */
    private Handler handler;
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean;
    private CommonAdapter adapter;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    /**
     * Names parallel to list: index i here is the name of list.get(i), which is how the bulk
     * buttons turn checked positions into file names.
     */
    private ArrayList<String> videoList;
    /**
     * Names collected for the current bulk action; it is cleared at the start of every bulk click.
     */
    private ArrayList<String> selectList;
    private RadioButton selectPlay;
    private RadioButton selectDelete;
    private RadioButton selectDowload;
    /**
     * Used as a set of checked positions, with each key equal to its value; HashMap iteration
     * decides the order in which names reach selectList.
     */
    private HashMap<Integer, Integer> selectMap;
    /**
     * Last known checked state per position, read back in convert because row views are recycled
     * and a checkbox would otherwise show another row's state.
     */
    private HashMap<Integer, Boolean> stateMap;
    // Requests of the running multi-select delete that have answered, failed ones included.
    private int answered;
    /**
     * Raw list shared with the adapter, so adding or removing here changes the rows once
     * notifyDataSetChanged runs.
     */
    private List list;
    /**
     * Dialog labels whose indexes 0 to 3 are the cases of the switch in the item click: play,
     * download, delete, cancel.
     */
    private String[] mStringItems;
    /**
     * Scratch values overwritten on every convert call for the row being bound, not per-row state.
     */
    private int size;
    private String time;
    private String thumbnail_url;
    private String videoName;

    @Override
    protected int setViewId() {
        return R.layout.video_list_layout;
    }

    @Override
    protected void findView(View view) {
        videoListView = view.findViewById(R.id.video_list);
        videoDeleteProgressBar = view.findViewById(R.id.video_deleteProgressBar);
        selectPlay = view.findViewById(R.id.select_play);
        selectDelete = view.findViewById(R.id.select_delete);
        selectDowload = view.findViewById(R.id.select_dowload);
    }

    @Override
    protected void init() {
        radioList = new ArrayList<>();
        stateMap = new HashMap<>();
        selectMap=new HashMap<>();
        // The order of these four labels must match the switch cases in the item click listener,
        // or options would trigger the wrong action.
        mStringItems = new String[4];
        mStringItems[0] = getString(R.string.zaixianbofang);
        mStringItems[1] = getString(R.string.xiazai);
        mStringItems[2] = getString(R.string.shanchu);
        mStringItems[3] = getString(R.string.quxiao);
        videoList = new ArrayList<>();
        selectList = new ArrayList<>();
        list = new ArrayList();
        adapter = new CommonAdapter(getActivity(), list, R.layout.video_item) {
            @Override
            public void convert(ViewHolder helper, final int position, Object item) {
                // The cast must match the bean class loadData put into list, which flag records.
                if (flag) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VideoList.this.list.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                    time = fileBean_List.getTIME();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VideoList.this.list.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                    time = oneFileBean_List.getTIME();
                }
                if (VLCApplication.getWifiSsid() == 1) {
                    thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + videoName + "?custom=1&cmd=4001";
                } else if (VLCApplication.getWifiSsid() == 2) {
                    // Keeps the name up to the first dot, so "ABC.MOV" gives "ABC". Names must
                    // contain a dot, since indexOf returns -1 otherwise and substring throws.
                    String substring = videoName.substring(0, videoName.indexOf("."));
                    // Names containing SOS are looked up under a separate folder, and the same
                    // test shows the lock icon and blocks deletion elsewhere.
                    if (videoName.contains("SOS")) {
                        thumbnail_url = "http://192.168.1.254:8080/mnt/extsd/sos/.thumb/" + substring + "_net.jpg";
                    } else {
                        thumbnail_url = "http://192.168.1.254:8080/mnt/extsd/video/.thumb/" + substring + "_net.jpg";
                    }
                }
                helper.setImageByUrl(R.id.video_img, thumbnail_url, getActivity());
                helper.setText(R.id.video_name, videoName);
                // The first division is integer division, so leftover bytes below a whole KB are
                // dropped. For size 5000000: 5000000 / 1024 = 4882, then 4882 / 1024.0 =
                // 4.7675..., which rounds half up to 4.77.
                double videoSize = size / 1024 / 1024.0;
                BigDecimal bigDecimal = new BigDecimal(videoSize);
                double value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                helper.setText(R.id.video_size, time + "  " + value + "MB");
                //多选操作
               final CheckBox checkBox = helper.getView(R.id.sd_video_select);
               final ImageView lockImage= helper.getView(R.id.lock_video);
                if (videoName.contains("SOS")){
                    lockImage.setVisibility(View.VISIBLE);
                }else{
                    lockImage.setVisibility(View.GONE);
                }
                // A recycled checkbox still carries the listener of the row it showed before.
                // Replacing the listener before setChecked below means any state change is
                // recorded under this row's position instead of the old one.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            // Key and value are both the position, so later loops can read the
                            // value as an index into videoList.
                            selectMap.put(position,position);
                        }else{
                            selectMap.remove(position);
                        }
                        // Unchecking stores false rather than removing the entry, and convert
                        // treats false and a missing entry the same.
                        stateMap.put(position,isChecked);
                    }
                });
                //多选之后条目不同步 问题
                if (stateMap.get(position)!=null){
                    if (stateMap.get(position)){
                        checkBox.setChecked(true);
                    }else{
                        checkBox.setChecked(false);
                    }
                }else{
                    checkBox.setChecked(false);
                }
            }
        };
        videoListView.setAdapter(adapter);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                flag = false;
            }
        };
    }

    @Override
    protected void initEvents() {
        //多选下载
        selectDowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so a previous bulk action's names do not carry over.
                selectList.clear();
                if (!selectMap.isEmpty()){
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int entryValue = (int) entry.getValue();
                        // Positions come from the adapter, so this index is valid only while
                        // videoList stays parallel to list.
                        selectList.add(videoList.get(entryValue));
                    }
                    Intent intent=new Intent(getActivity(),MultiSelectDowload.class);
                    // selectList is an ArrayList and so can travel as a Serializable extra; tag 1
                    // goes to the download screen with it.
                    intent.putExtra("multi_list", selectList);
                    intent.putExtra("tag", 1);
                    startActivity(intent);
                }else{
                    Toast.makeText(getActivity(),R.string.null_multi_select,Toast.LENGTH_SHORT).show();
                }
            }
        });
        //多选播放
        selectPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectList.clear();
                if (!selectMap.isEmpty()){
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int entryValue = (int) entry.getValue();
                        // Same position-to-name mapping as the bulk download, with the names sent
                        // to the player under video_list_play.
                        selectList.add(videoList.get(entryValue));
                    }
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra("video_list_play", selectList);
                    intent.putExtra("tag", 1);
                    startActivity(intent);
                }else{
                    Toast.makeText(getActivity(),R.string.null_multi_select,Toast.LENGTH_SHORT).show();
                }
            }
        });
        //多选删除
        selectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectList.clear();
                if (!selectMap.isEmpty()) {
                    // The progress layout stays visible until every request of this batch has
                    // answered or failed, or until a locked file stops the batch.
                    videoDeleteProgressBar.setVisibility(View.VISIBLE);
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int entryValue = (int) entry.getValue();
                        String selectName = videoList.get(entryValue);
                        // One SOS name stops the whole batch. No request has been queued yet,
                        // because requests are built only after this loop finishes.
                        if (selectName.contains("SOS")) {
                            Toast.makeText(getActivity(), R.string.baohan_lock, Toast.LENGTH_SHORT).show();
                            videoDeleteProgressBar.setVisibility(View.GONE);
                            return;
                        } else {
                            selectList.add(selectName);
                        }
                    }
                    // Reset before queueing, since the callbacks compare this counter with
                    // selectList.size() to find the last reply.
                    answered = 0;
                    for (int i = 0; i < selectList.size(); i++) {
                        // With getWifiSsid() returning 1 the file name is sent with del=1; with 2
                        // it goes as the str parameter of a command URL.
                        if (VLCApplication.getWifiSsid() == 1) {
                            delete_url = "http://192.168.1.254/CARDV/MOVIE/" + selectList.get(i) + "?del=1";
                        } else if (VLCApplication.getWifiSsid() == 2) {
                            delete_url = "http://192.168.1.254/?custom=1&cmd=4003&str=/CARDV/MOVIE/" + selectList.get(i);
                        }
                        StringRequest stringrequest = new StringRequest(Request.Method.GET, delete_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (getActivity() == null) return;  // the screen was left meanwhile
                                // Volley can finish requests in any order, so the list is fetched
                                // again only when the last of them has answered, or failed (below).
                                if (++answered == selectList.size()) {
                                    // Both lists are emptied before loadData because loadData
                                    // appends to them and rebuilds videoList from all of list.
                                    list.clear();
                                    videoList.clear();
                                    // Positions no longer point at the same files after a reload,
                                    // so both selection maps are emptied.
                                    stateMap.clear();
                                    selectMap.clear();
                                    // The reply bodies are not parsed here; the refreshed list
                                    // shows which deletions took effect.
                                    loadData();
                                    videoDeleteProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(getActivity(), R.string.deleteall, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                                // Failures count toward answered as well, so the progress layout
                                // is hidden and the list reloaded even when some deletions fail.
                                if (++answered == selectList.size()) {
                                    list.clear();
                                    videoList.clear();
                                    stateMap.clear();
                                    selectMap.clear();
                                    loadData();
                                    videoDeleteProgressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        VLCApplication.queue.add(stringrequest);
                    }
                }else{
                    Toast.makeText(getActivity(),R.string.null_multi_select,Toast.LENGTH_SHORT).show();
                }
            }
        });


        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int itemPosition, long id) {
                // Same cast rule as convert: flag decides which bean class the clicked element is.
                if (flag){
                    fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(itemPosition);
                    name = fileBean.getNAME();
                } else{
                    oneFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(itemPosition);
                    name = oneFileBean.getNAME();
                }
                // Both URLs are worked out here, before the dialog opens, and the dialog's options
                // read them when chosen.
                if (VLCApplication.getWifiSsid() == 1) {
                    // Unlike the thumbnail path, the play path for getWifiSsid() == 1 does not
                    // depend on SOS in the name.
                    playOnline = "http://192.168.1.254/CARDV/MOVIE/" + name;
                    delete_url = "http://192.168.1.254/CARDV/MOVIE/" + name + "?del=1";
                } else if (VLCApplication.getWifiSsid() == 2) {
                    if (name.contains("SOS")) {
                        playOnline = "http://192.168.1.254:8080/mnt/extsd/sos/" + name;
                    } else {
                        playOnline = "http://192.168.1.254:8080/mnt/extsd/video/" + name;
                    }
                    delete_url = "http://192.168.1.254/?custom=1&cmd=4003&str=/CARDV/MOVIE/" + name;
                }
                // The option position passed to the listener is the index into mStringItems.
                final NormalListDialog dialog = new NormalListDialog(getActivity(), mStringItems);
                dialog.title(name).layoutAnimation(null).show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnOperItemClickL(new OnOperItemClickL() {
                    @Override
                    public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Dismissed first so the dialog is closed whichever case runs, including
                        // the early return for locked files.
                        dialog.dismiss();
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                                intent.putExtra("video_play", playOnline);
                                startActivity(intent);
                                break;
                            case 1:
                                // A one-element list lets single download reuse the multi-select
                                // download screen with the same extras.
                                radioList.add(name);
                                Intent intentDownload = new Intent(getActivity(), MultiSelectDowload.class);
                                intentDownload.putExtra("multi_list", (Serializable) radioList);
                                intentDownload.putExtra("tag", 1);
                                startActivity(intentDownload);
                                radioList.clear();
                                break;
                            case 2:
                                //lock视频不能进行删除
                                if (name.contains("SOS")){
                                    Toast.makeText(getActivity(),R.string.notdeletelock,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The reply is XML; it is converted to JSON and Function.Status is
                                // read, where 0 counts as a successful delete.
                                StringRequest stringrequest = new StringRequest(Request.Method.GET, delete_url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (getActivity() == null) return;
                                        JSONObject object = XmlToJson.convertXml2Json(response);
                                        try {
                                            int status = object.getJSONObject("Function").getInt("Status");
                                            if (status == 0) {
                                                // itemPosition is the row clicked when the dialog
                                                // opened. Removing it from both list and videoList
                                                // keeps them parallel, and removeCheck is given the
                                                // selection maps and that position.
                                                list.remove(itemPosition);
                                                videoList.remove(itemPosition);
                                                removeCheck(selectMap, stateMap, itemPosition);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(getActivity(), R.string.shanchuchenggon, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(), R.string.shanchushibai, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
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
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.VIDEO_LIST, new Response.Listener<String>() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onResponse(String response) {

                // The XML reply is turned into a JSONObject, and its text form is then tested and
                // parsed with Gson.
                JSONObject json = XmlToJson.convertXml2Json(response);
                String videoStr = json.toString();
                //获取行车记录仪的视频列表(先转成json)
                if (videoStr.contains("MOV") || videoStr.contains("mov") || videoStr.contains("mp4")) {

                    /**
                     * 有两种情况,第一种,多个文件(File为数组)
                     * 第二种,只有一个文件(File为单个对象)
                     */
                    if (videoStr.contains("[{\"File\"")) {
                        // The raw JSON text decides the bean class. If it contains "[{\"File\"",
                        // it is parsed as the array form; anything else is parsed as one object.
                        // The flag goes back to the array form after a one-file listing.
                        flag = true;
                        Gson gson = new Gson();
                        VideoListInfo videoListInfo = gson.fromJson(videoStr, VideoListInfo.class);
                        List<VideoListInfo.LISTBean.ALLFileBean> allFile = videoListInfo.getLIST().getALLFile();
                        // Each entry wraps one File; names containing JPG or jpg are left out so
                        // only videos reach the list.
                        for (int i = 0; i < allFile.size(); i++) {
                            VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                            String name = file.getNAME();
                            boolean jpg=false;
                            if (name.contains("JPG") || name.contains("jpg")) {
                                jpg=true;
                            }
                            if (jpg==false){
                                list.add(file);
                            }
                        }
                        // The names are rebuilt by walking all of list, not just the files added
                        // now. That keeps videoList parallel only when both lists were empty on
                        // entry, as the bulk delete arranges by clearing them.
                        for (int i = 0; i < list.size(); i++) {
                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBeanItem = (VideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(i);
                            String fileBeanItemNAME = fileBeanItem.getNAME();
                            videoList.add(fileBeanItemNAME);
                        }
                    } else {
                        // The flag switches before the adapter is notified below, so the row
                        // is bound as a OneVideoListInfo bean.
                        flag = false;
                        Gson gs = new Gson();
                        // In this form ALLFile holds one object, so at most one file is added.
                        OneVideoListInfo oneVideoListInfo = gs.fromJson(videoStr, OneVideoListInfo.class);
                        OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFile = oneVideoListInfo.getLIST().getALLFile().getFile();
                        String oneName = oneFile.getNAME();
                        boolean jpg2=false;
                        if (oneName.contains("JPG") || oneName.contains("jpg")) {
                            jpg2=true;
                        }
                        if (jpg2==false){
                            list.add(oneFile);
                        }
                        // Same rebuild of videoList as in the array branch, casting to the
                        // one-file bean class.
                        for (int i = 0; i <list.size(); i++) {
                            OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBeanItem = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) list.get(i);
                            String oneFileBeanItemNAME = oneFileBeanItem.getNAME();
                            videoList.add(oneFileBeanItemNAME);
                        }
                    }
                }
                // Runs on every successful reply, even when no video was found, so the ListView
                // always reflects list.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Skipped when the fragment has no activity any more, since the toast needs a
                // context.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        // Sent through the shared application queue, and Volley delivers the reply to these
        // listeners on the main thread.
        VLCApplication.queue.add(stringrequest);
    }
}
