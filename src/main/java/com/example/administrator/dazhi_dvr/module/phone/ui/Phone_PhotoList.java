/*
 * Lists the image files in the DVRphoto folder under BitmapUtils.getSDPath(), leaving out any name
 * containing "temp" or "MOV". It lets the user view, delete or share them one at a time, or as a
 * checked set. list holds the file names, while stateMap and selectMap hold checkbox state keyed
 * by positions in list, so every change to list clears or adjusts them. A separate button walks a
 * chain of HTTP requests through VLCApplication.queue: CARD_STATE, then CHECK_STATE in
 * videoSdCard_v3, then STOP_MOVIE_RECORD in stopVideoAndInSdCard when needed, ending by opening
 * the SdCard screen. Each response handler first checks getActivity(), so nothing further runs
 * once the fragment is detached.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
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
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.flyco.dialog.widget.NormalListDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class Phone_PhotoList extends BaseFragment {

    private ListView photoListView;
    private LinearLayout deleteProgressBar;

    private RadioButton phoneToSd,selectDelete,selectLook;

    private CommonAdapter adapter;
    private List<String> list;
    /**
     * Maps position to checked state for every row whose box has changed; convert reads it to
     * restore a row's checkbox when a row view is reused.
     */
    private HashMap<Integer,Boolean> stateMap;
    /**
     * Holds an entry mapping a position to itself for each checked row only; the values serve as
     * indices into list when the selected names are collected.
     */
    private HashMap<Integer,Integer> selectMap;//存放勾选框（左边勾选框）的选择状态
    private ArrayList<String> selectList;//存放选中图片名称的数组
    //对话框的选项与按钮文字
    private String[] mStringItems;
    /**
     * mStringBts holds the two dialog button texts, and mStringItems the four list-dialog options.
     * The option indices match the switch cases in the item click handler: 0 view, 1 delete, 2
     * share, 3 cancel.
     */
    private String[] mStringBts;

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_layout;
    }

    @Override
    protected void findView(View view) {
        photoListView=view.findViewById(R.id.phone_photo_list);
        deleteProgressBar=view.findViewById(R.id.phone_photo_deleteProgressBar);
        selectDelete=view.findViewById(R.id.phone_photo_select_delete);
        selectLook=view.findViewById(R.id.phone_photo_select_look);
        phoneToSd=view.findViewById(R.id.photo_phoneTosd);
    }

    @Override
    protected void init() {
        stateMap=new HashMap<Integer, Boolean>();
        selectMap=new HashMap<Integer, Integer>();

        mStringBts=new String[2];
        mStringBts[0]=getString(R.string.queding);
        mStringBts[1]=getString(R.string.quxiao);

        mStringItems=new String[4];
        mStringItems[0]=getString(R.string.chakan);
        mStringItems[1]=getString(R.string.shanchu);
        mStringItems[2]=getString(R.string.fenxian);
        mStringItems[3]=getString(R.string.quxiao);

        selectList=new ArrayList<String>();

        // The folder is created before getFileName lists it, because File.list returns null for a
        // folder that does not exist.
        File destDir=new File(BitmapUtils.getSDPath()+"/DVRphoto");
        if (!destDir.exists())
        {
            destDir.mkdirs();
        }
        getFileName();
        adapter=new CommonAdapter(getActivity(),list,R.layout.phone_photo_item) {
            @Override
            public void convert(ViewHolder helper,final int position, Object item) {
                helper.setText(R.id.phone_photo_name,list.get(position));
                // The second text slot shows the file's full path.
                helper.setText(R.id.phone_photo_size,BitmapUtils.getSDPath()+"/DVRphoto/"+list.get(position));
                final CheckBox checkBox=helper.getView(R.id.phone_photo_select);
                // The listener for this position is attached before setChecked is called below. If
                // a reused row view were set first, the previous position's listener would fire
                // and change that row's entries in both maps.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                        {
                            selectMap.put(position,position);
                        }else
                        {
                            selectMap.remove(position);
                        }
                        stateMap.put(position,isChecked);
                    }
                });
                // A row that was never touched has no entry and is shown unchecked.
                if (stateMap.get(position)!=null)
                {
                    if (stateMap.get(position))
                    {
                        checkBox.setChecked(true);
                    }else
                    {
                        checkBox.setChecked(false);
                    }
                }else
                {
                    checkBox.setChecked(false);
                }
            }
        };
        photoListView.setAdapter(adapter);
    }

    //获取存储卡上图片文件，排除名称含temp或MOV的文件
    private void getFileName()
    {
        // Builds a new list holding only names that contain neither "temp" nor "MOV". The check is
        // case-sensitive, so a name containing "mov" is kept.
        File file = new File(BitmapUtils.getSDPath()+"/DVRphoto");
        String[] photos = file.list();
        list=new ArrayList<String>();
        for(int i=0;i<photos.length;i++)
        if (!photos[i].contains("temp")&&!photos[i].contains("MOV"))
        {
            list.add(photos[i]);
        }
    }

    //连接网址检测是否录像
    public void videoSdCard_v3()
    {
        // Asks the device for its status. If index 1 of the Status array equals 1, recording is in
        // progress and a confirm dialog appears; any other value opens SdCard directly. A response
        // whose JSON shape does not match is only logged.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.CHECK_STATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity()==null) return;
                JSONObject jsonObject= XmlToJson.convertXml2Json(s);

                try {
                    JSONArray jsonArray=jsonObject.getJSONObject("Function").getJSONArray("Status");
                    int flag=jsonArray.getInt(1);
                    if (flag==1)//正在录像
                    {
                        final NormalDialog dialog=new NormalDialog(getActivity());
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
                        // The first listener belongs to the first button, mStringBts[0], and stops
                        // recording before SdCard is opened; the second listener only closes the
                        // dialog.
                        dialog.setOnBtnClickL(new OnBtnClickL() {
                                                  @Override
                                                  public void onBtnClick() {
                                                      dialog.dismiss();
                                                      stopVideoAndInSdCard();
                                                  }
                                              },
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                    }
                                });

                    }else
                    {
                        Intent intent=new Intent(getActivity(),SdCard.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity()==null) return;
                Toast.makeText(getActivity(),R.string.lianjieshibai,Toast.LENGTH_SHORT).show();

            }
        });
        VLCApplication.queue.add(stringrequest);
    }

    private void stopVideoAndInSdCard()
    {
        // Status is converted to a string and compared with "0", so only a status of 0 opens
        // SdCard; any other value shows the stop-failure toast.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity()==null) return;
                JSONObject jsonObject= XmlToJson.convertXml2Json(s);

                String flag = null;
                try {
                    flag = jsonObject.getJSONObject("Function").getInt("Status")+"";
                    if (flag.equals("0"))//停止录像成功
                    {
                        Intent intent=new Intent(getActivity(),SdCard.class);
                        startActivity(intent);
                    }else
                    {
                        Toast.makeText(getActivity(),R.string.stopvideoshibai,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity()==null) return;
                Toast.makeText(getActivity(),R.string.lianjieshibai,Toast.LENGTH_SHORT).show();

            }
        });
        VLCApplication.queue.add(stringrequest);
    }

    @Override
    protected void initEvents() {
        //检查SD卡及录像状态后进入SdCard界面
        phoneToSd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断是否有Sd卡存在
                StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.CARD_STATE, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (getActivity()==null) return;//the screen was left meanwhile
                        JSONObject jsonObject= XmlToJson.convertXml2Json(s);
                        try {
                            String flag = jsonObject.getJSONObject("Function").getInt("Value") + "";
                            if (flag.equals("1"))//有SD卡
                            {
                                videoSdCard_v3();
                            }else
                            {
                                Toast.makeText(getActivity(), R.string.nocard,Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getActivity()==null) return;
                        Toast.makeText(getActivity(),R.string.lianjieshibai,Toast.LENGTH_SHORT).show();
                    }
                });
                VLCApplication.queue.add(stringrequest);
            }
        });

        //查看全部选中的图片
        selectLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectList is rebuilt from selectMap on each click, and the names follow HashMap
                // iteration order rather than list order.
                selectList.clear();
                if (!selectMap.isEmpty())
                {

                    Iterator iter=selectMap.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry entry=(Map.Entry)iter.next();
                        Integer val=(Integer)entry.getValue();
                        selectList.add(list.get(val));
                    }


                    Intent intent=new Intent(getActivity(),Phone_PhotoPlay.class);
                    // The ArrayList is passed as a Serializable extra under "photo_list", the same
                    // key the single-item view uses.
                    intent.putExtra("photo_list",selectList);
                    startActivity(intent);
                }else
                {
                    Toast.makeText(getActivity(),R.string.null_multi_select,Toast.LENGTH_SHORT).show();
                }
            }
        });

        //一键删除全部选中的图片
        selectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectList.clear();
                if (!selectMap.isEmpty())
                {
                    deleteProgressBar.setVisibility(View.VISIBLE);

                    // All names are gathered before any file is deleted, because list is rebuilt
                    // afterwards and positions would then no longer match.
                    Iterator iter=selectMap.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry entry=(Map.Entry)iter.next();
                        Integer val=(Integer)entry.getValue();
                        selectList.add(list.get(val));
                    }

                    for (int i=0;i<selectList.size();i++)
                    {
                        File removeFile=new File(BitmapUtils.getSDPath()+"/DVRphoto/"+selectList.get(i));
                        if (removeFile.isFile())
                        {
                            removeFile.delete();
                        }
                        removeFile.exists();
                        // The refresh runs once, after the last name. selectList has at least one
                        // entry here because selectMap was not empty.
                        if (i==selectList.size()-1)
                        {
                            //更新文件状态
                            list.clear();
                            stateMap.clear();
                            selectMap.clear();

                            // The folder is listed again using the same filter as getFileName.
                            // list is refilled in place, so it stays the same object that was
                            // handed to the adapter. Both maps were cleared because positions
                            // shift after deletion.
                            File file = new File(BitmapUtils.getSDPath()+"/DVRphoto");
                            String[] photos = file.list();
                            for(int j=0;j<photos.length;j++)
                            {
                                if (!photos[j].contains("temp")&&!photos[j].contains("MOV"))
                                {
                                    list.add(photos[j]);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            deleteProgressBar.setVisibility(View.GONE);
                            Toast.makeText(getActivity(),R.string.deleteall,Toast.LENGTH_SHORT).show();
                        }
                    }
                }else
                {
                    Toast.makeText(getActivity(),R.string.null_multi_select,Toast.LENGTH_SHORT).show();
                }
            }
        });

        //查看，删除，分享图片列表
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The dialog title is the file name at position i; the option handler below uses
                // the same i to find the file.
                final NormalListDialog dialog = new NormalListDialog(getActivity(), mStringItems);
                dialog.title(list.get(i)).layoutAnimation(null)
                        .show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnOperItemClickL(new OnOperItemClickL() {
                    @Override
                    public void onOperItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        dialog.dismiss();
                        switch (position)
                        {
                            case 0:
                                Intent intent=new Intent(getActivity(),Phone_PhotoPlay.class);
                                // Unlike the multi-select view, this sends every listed name
                                // together with the tapped position under "photo_position".
                                intent.putExtra("photo_list",(Serializable)list);
                                intent.putExtra("photo_position",i);
                                startActivity(intent);

                                break;
                            case 1:
                                //删除指定路径下的文件
                                File removeFile=new File(BitmapUtils.getSDPath()+"/DVRphoto/"+list.get(i));
                                if (removeFile.isFile())
                                {
                                    removeFile.delete();
                                }
                                removeFile.exists();
                                // list must shrink before notifyDataSetChanged so that the row
                                // disappears. removeCheck is given both maps and the removed
                                // index, because positions after i have changed.
                                list.remove(i);
                                removeCheck(selectMap,stateMap,i);

                                adapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(),R.string.shanchuchenggon,Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                File shareFile=new File(BitmapUtils.getSDPath()+"/DVRphoto/"+list.get(i));
                                Uri imageUri=Uri.fromFile(shareFile);
                                Intent shareIntent=new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
                                shareIntent.setType("image/*");
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.fenxiandao)));
                                break;
                            // Option 3 does nothing further, because the dialog was already
                            // dismissed before the switch.
                            case 3:

                                break;
                        }

                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {

    }
}
