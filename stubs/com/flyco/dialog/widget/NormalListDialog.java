package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;

/**
 * Stand-in for FlycoDialog's NormalListDialog (com.flyco.dialog, not served by any registry here):
 * a plain android.app.Dialog built in code with a title over a ListView of the given items; a
 * click on an item calls onOperItemClick with its position (no listener: the dialog closes).
 */
public class NormalListDialog extends Dialog {

    private final String[] items;
    private String title;
    private LayoutAnimationController layoutAnimation;
    private OnOperItemClickL listener;

    public NormalListDialog(Context context, String[] items) {
        super(context);
        this.items = items;
    }

    public NormalListDialog title(String title) {
        this.title = title;
        return this;
    }

    /** Animation of the item rows; null shows them without one. */
    public NormalListDialog layoutAnimation(LayoutAnimationController layoutAnimation) {
        this.layoutAnimation = layoutAnimation;
        return this;
    }

    public void setOnOperItemClickL(OnOperItemClickL listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setBackgroundColor(Color.parseColor("#303030"));
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (15 * density);
            titleView.setPadding(pad, pad, pad, pad);
            root.addView(titleView);
        }

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Color.parseColor("#303030"));
                return row;
            }
        });
        listView.setLayoutAnimation(layoutAnimation);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onOperItemClick(parent, view, position, id);
                } else {
                    dismiss();
                }
            }
        });
        root.addView(listView);

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
