/*
 * Lists the video files in the phone's local DVRvideo folder, skipping names that contain "temp"
 * or "JPG". Each row has a checkbox, and check states are kept by row position in stateMap and
 * selectMap. The batch buttons turn selectMap into a list of names and then play the selection or
 * delete it and reread the folder. Tapping a row opens a menu to play, delete or share that file.
 * The phone-to-SD button chains Volley requests to the camera: a card check, then a
 * recording-state check, then an optional confirmed stop-recording command, and finally it opens
 * the SdCard screen.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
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
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.flyco.dialog.widget.NormalListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class Phone_VideoList extends BaseFragment {
    private LinearLayout deleteProgressBar;
    /**
     * File names shown by the list; every map value and position in this class is an index into
     * it.
     */
    private List<String> list;
    private ListView videoListView;
    private CommonAdapter adapter;

    /**
     * Position to last checked state. It is used to restore a checkbox when a row view is reused,
     * and a missing entry means unchecked.
     */
    private HashMap<Integer, Boolean> stateMap;

    private ArrayList<String> selectList;
    private RadioButton selectDelete;
    private RadioButton selectPlay;
    private RadioButton phoneToSd;

    /**
     * Holds only checked rows, mapping position to the same position; its values are read as
     * indices into list by the batch actions.
     */
    private HashMap<Integer, Integer> selectMap;

    /**
     * mStringBts holds the confirm and cancel buttons of the stop-recording dialog. mStringItems
     * is the row menu, whose indices 0 to 2 match the switch cases below; index 3 (cancel) only
     * closes the dialog.
     */
    private String[] mStringBts,mStringItems;
    @Override
    protected int setViewId() {
        return R.layout.phone_video_layout;
    }

    @Override
    protected void findView(View view) {
        videoListView = view.findViewById(R.id.phone_video_list);
        deleteProgressBar = view.findViewById(R.id.phone_video_deleteProgressBar);
        selectDelete = view.findViewById(R.id.phone_video_select_delete);
        selectPlay = view.findViewById(R.id.phone_video_select_play);
        phoneToSd = view.findViewById(R.id.video_phoneTosd);
    }


    @Override
    protected void initEvents() {
        phoneToSd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step one of the transfer chain: only when the camera reports a card does
                // videoSdCard_v3 go on to check the recording state.
                StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.CARD_STATE, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;  // the screen was left meanwhile
                        // The camera answers in XML, which is converted so that fields can be read
                        // as Function.Value.
                        JSONObject resultJson = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject function = resultJson.getJSONObject("Function");
                            int value = function.getInt("Value");
                            if(value==1){//有卡  传输视频
                                videoSdCard_v3();
                            }else{  //没插卡
                                Toast.makeText(getActivity(), R.string.nocard, Toast.LENGTH_SHORT).show();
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

            }
        });

        selectPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that leftovers from an earlier batch action are not sent again.
                selectList.clear();
                if (!selectMap.isEmpty()) {
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int val = (Integer) entry.getValue();
                        // Entries are taken in HashMap iteration order, not necessarily the order
                        // the rows were checked.
                        selectList.add(list.get(val));
                    }
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    // Sends only the file names plus the phone and tag flags, not full paths.
                    intent.putExtra("video_list_play", selectList);
                    intent.putExtra("phone", 1);
                    intent.putExtra("tag", 1);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.null_multi_select, Toast.LENGTH_SHORT).show();
                }

            }
        });
        //批量删除
        selectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectList.clear();
                if (!selectMap.isEmpty()) {  //有选中的视频
                    deleteProgressBar.setVisibility(View.VISIBLE);
                    Iterator iter = selectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int val = (Integer) entry.getValue();
                        selectList.add(list.get(val));
                    }
                    // Deletes each selected file that is a regular file; names that are not are
                    // skipped without notice.
                    for (int i = 0; i < selectList.size(); i++) {
                        File videoFile = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + selectList.get(i));
                        if (videoFile.isFile()) {
                            videoFile.delete();
                        }//end if
                        videoFile.exists();
                        // The folder is reread only after the last deletion, so the list and
                        // adapter change once per batch.
                        if (i == selectList.size() - 1) {
                            list.clear();
                            // Positions are rebuilt, so old check states and selections would
                            // point at the wrong rows.
                            stateMap.clear();
                            selectMap.clear();
                            File file = new File(BitmapUtils.getSDPath() + "/DVRvideo");
                            String[] files = file.list();
                            for (int j = 0; j < files.length; j++) {
                                // Uses the same name filter as getFileName so the reloaded list
                                // matches the first load.
                                if (!files[j].contains("temp")&&!files[j].contains("JPG")) {
                                    list.add(files[j]);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            deleteProgressBar.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.deleteall, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {    //没有选中的视频
                    Toast.makeText(getActivity(), R.string.null_multi_select, Toast.LENGTH_SHORT).show();
                }
            }
        });


        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int itemPosition, long id) {
                final NormalListDialog dialog = new NormalListDialog(getActivity(), mStringItems);
                dialog.title(list.get(itemPosition)).layoutAnimation(null).show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnOperItemClickL(new OnOperItemClickL() {
                    @Override
                    public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        // position is the index of the chosen entry in mStringItems.
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                                // Playback of a single file gets the full local path, unlike the
                                // batch play, which sends names only.
                                intent.putExtra("video_play", BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(itemPosition));
                                startActivity(intent);
                                break;
                            case 1:  //删除
                                File videoFile = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(itemPosition));
                                if (videoFile.isFile()) {
                                    videoFile.delete();
                                }//end if
                                videoFile.exists();
                                // Removing the entry shifts every later row up by one, and
                                // removeCheck is then given that position together with both
                                // selection maps.
                                list.remove(itemPosition);
                                removeCheck(selectMap, stateMap, itemPosition);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), R.string.shanchuchenggon, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:  //分享
                                File file = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(itemPosition));
                                // Shared as a file URI built from the same DVRvideo path.
                                Uri imageUri = Uri.fromFile(file);
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareIntent.setType("video/*");//此处可发送多种文件
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.fenxiandao)));
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void init() {
        // The maps and selectList must exist before any listener or adapter callback can run,
        // because those use them without null checks.
        stateMap = new HashMap<>();
        selectMap = new HashMap<>();
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        mStringItems = new String[]{getString(R.string.bofang), getString(R.string.shanchu), getString(R.string.fenxian), getString(R.string.quxiao)};
        selectList = new ArrayList<>();

        File file = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        if(!file.exists()){  //如果/DVRvideo不存在，创建之
            file.mkdirs();
        }
        // Builds list before the adapter is created, since the adapter is constructed with that
        // list.
        getFileName();
        adapter = new CommonAdapter(getActivity(), list, R.layout.phone_video_item) {
            @Override
            public void convert(ViewHolder helper, final int position, Object item) {
                helper.setText(R.id.phone_video_name, list.get(position));
                // The size field is filled with the file's full path, not with a file size.
                helper.setText(R.id.phone_video_size, BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(position));
                ImageView lockImage = helper.getView(R.id.phone_lock_video);

                // Names containing "SOS" show the lock icon.
                if (list.get(position).contains("SOS")) {
                    lockImage.setVisibility(View.VISIBLE);
                } else {
                    lockImage.setVisibility(View.GONE);
                }
                final CheckBox checkBox = helper.getView(R.id.phone_video_select);
                // The listener is replaced before setChecked below. Otherwise, on a reused row
                // view, setChecked would fire the previous row's listener and change that row's
                // entries in the maps.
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
                // Restores the saved state; because the new listener is already set, this writes
                // the same value back for this position.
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
        videoListView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {

    }

    /**
     * 得到文件名
     */
    private void getFileName() {
        // Replaces list with a fresh ArrayList of the folder's names, excluding any name
        // containing "temp" or "JPG".
        File file = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        String[] files = file.list();
        list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].contains("temp")&&!files[i].contains("JPG")) {
                list.add(files[i]);
            }
        }
    }

    /**
     * 将录像文件传输至SD卡
     */
    public void videoSdCard_v3() {
        // Reads the camera's status array, whose second element decides whether recording must be
        // stopped before the SdCard screen can be opened.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.CHECK_STATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                JSONObject resultJson = XmlToJson.convertXml2Json(response);
                try {
                    JSONArray status = resultJson.getJSONObject("Function").getJSONArray("Status");
                    int mode = status.getInt(1);
                    // Mode 1 asks the user to confirm stopping first; any other value opens SdCard
                    // directly.
                    if (mode == 1) {
                        final NormalDialog dialog = new NormalDialog(getActivity());
                        dialog.title(getString(R.string.tishi_xinxi));
                        dialog.isTitleShow(true)
                                .cornerRadius(5)
                                .content(getString(R.string.jiluyiwenjian))
                                .contentGravity(Gravity.CENTER)
                                .btnTextSize(15.5f, 15.5f)
                                .widthScale(0.85f)
                                .btnText(mStringBts)
                                .show();

                        dialog.setCanceledOnTouchOutside(false);
                        // The first button, which takes the first label in mStringBts, stops
                        // recording and continues; the second only closes the dialog.
                        dialog.setOnBtnClickL(new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                stopVideoAndInSdCard();
                            }
                        }, new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        Intent intent = new Intent(getActivity(), SdCard.class);
                        startActivity(intent);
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
    }

    /**
     * 发送停止录像的指令
     */
    private void stopVideoAndInSdCard() {
        // Sends the stop-recording command; only a reply Status of 0 continues to the SdCard
        // screen, and any other value shows a failure toast.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                JSONObject resultJson = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject function = resultJson.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if(status==0){
                        Intent intent = new Intent(getActivity(), SdCard.class);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getActivity(), R.string.stopvideoshibai, Toast.LENGTH_SHORT).show();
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
    }
}
