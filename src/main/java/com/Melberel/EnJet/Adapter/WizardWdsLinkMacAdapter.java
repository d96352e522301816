/*
 * Keeps a list of MAC address strings and shows each one as a RecyclerView row of six EditText
 * fields. onBindViewHolder splits a stored value by the separator string resource and fills the
 * six fields. Each field's TextWatcher works the other way: it rebuilds the whole value through
 * getMacBySplit, stores it at the row position kept in the item view's tag, and reports it through
 * OnItemClickListener.onItemChanged. setData and addData keep the list within Max_Size and report
 * through onGreyOutButton whether the list is full. setOnItemClickListener has to be called before
 * setData, addData or any typing, because the listener is used without a null check.
 */
package com.Melberel.EnJet.Adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WizardWdsLinkMacAdapter  extends RecyclerView.Adapter<WizardWdsLinkMacAdapter.ViewHolder>{
    private static final String TAG = "WdsLinkAdapter";
    private static final boolean DEBUG = false;

    /**
     * These fields belong to this adapter instance and are shared by its holders.
     */
    private Context mContext = null;
    /**
     * The adapter's own copy of the rows, one entry per row. Each entry holds up to six parts
     * joined by mac_split, and "" stands for an empty row.
     */
    private List<String> MacList = null;  //Mac list
    /**
     * Stays 0 until setData runs, so before that addData appends nothing: 0 + 1 <= 0 is false.
     */
    private int Max_Size;                        //Max mac size
    /**
     * Read once in the constructor and used both to split and to join. String.split treats it as a
     * regular expression, while getMacBySplit's emptiness check uses it as literal text through
     * replace.
     */
    private final String mac_split;                   //Mac split format
    private OnItemClickListener mOnItemClickListener; //Mac listener interface

    /**
     * Copies event_list so that later changes to the caller's list do not reach the adapter;
     * Max_Size is left unset here.
     */
    public WizardWdsLinkMacAdapter(Context context, ArrayList<String> event_list) {
        mContext = context;

        MacList = new ArrayList<>();
        MacList.addAll(event_list);
        mac_split = mContext.getString(R.string.wizard_mac_s);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mac_wizard, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // Watchers and the editor action listener read this tag back to learn which row they edit.
        // Rebinding a recycled holder overwrites it with the new position.
        holder.itemView.setTag(position);
        String mac = MacList.get(position);
        /*mac list size check*/
        String []listItems;
        // A null entry gives an array of six null items, so each field is set from null rather
        // than from a split part.
        if (mac == null){
            listItems = new String[6];
        }else {
            // split drops trailing empty strings, so a value whose last four parts are empty
            // yields two items. The loop below then leaves fields 3 to 6 at the "" default.
            listItems = mac.split(mac_split);
        }

        // Always fills all six fields, whatever the number of split parts, so stale text from a
        // recycled row does not survive.
        for(int index = 0 ; index < 6 ; index ++) {
            String mac_item = "";
            if (index < listItems.length) mac_item = listItems[index];

            EditText et_item = null;
            TextWatcher textWatcher = null;
            switch (index){
                case 0:
                    et_item = holder.et_wds_link_mac1;
                    textWatcher = holder.watcher1;
                    break;
                case 1:
                    et_item = holder.et_wds_link_mac2;
                    textWatcher = holder.watcher2;
                    break;
                case 2:
                    et_item = holder.et_wds_link_mac3;
                    textWatcher = holder.watcher3;
                    break;
                case 3:
                    et_item = holder.et_wds_link_mac4;
                    textWatcher = holder.watcher4;
                    break;
                case 4:
                    et_item = holder.et_wds_link_mac5;
                    textWatcher = holder.watcher5;
                    break;
                case 5:
                    et_item = holder.et_wds_link_mac6;
                    textWatcher = holder.watcher6;
                    break;
                default:
                    return;

            }
            // The watcher is detached while the text is set in code. Otherwise afterTextChanged
            // would rewrite MacList and fire onItemChanged during binding. It is attached again
            // afterwards so user edits are still tracked.
            et_item.removeTextChangedListener(textWatcher);
            et_item.setText(mac_item);
            et_item.addTextChangedListener(textWatcher);
        }
    }

    /**
     * 介面OnItemClickListener
     * 作用：作為回掉給外部 （例如外部Activity或者Fragment）
     */
    public interface OnItemClickListener {
        /**
         * Called with true when the list has reached Max_Size, from setData and addData.
         */
        void onGreyOutButton(boolean is_enable);
        /**
         * Receives the full joined value of one row and its position, after a field edit or an
         * addData append.
         */
        void onItemChanged(String wds_mac, int index);
    }

    /**
     * 供外部（Activity,Fragment）調用
     * @param mItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        mOnItemClickListener = mItemClickListener;
    }

    /**
     * 擴充自Adapter,回傳Size
     * @return
     */
    @Override
    public int getItemCount() {
        return MacList.size();
    }

    /**
     * 資料來源的獨特ViewHolder類別，存放各個view
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        EditText et_wds_link_mac1, et_wds_link_mac2, et_wds_link_mac3;
        EditText et_wds_link_mac4, et_wds_link_mac5, et_wds_link_mac6;

        /**
         * item EditText focus event: move the cursor to the end of the text
         */
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            // Places the cursor at the end of a focused field that has text, so typing appends
            // instead of inserting at the tap point.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText mEditText = ((EditText) v);
                if(hasFocus && !TextUtils.isEmpty(mEditText.getText())){
                    mEditText.setSelection(mEditText.getText().length());
                }
            }
        };

        /**
         * Mac listener first item
         * ( XX : XX : XX : XX : XX : XX)
         */
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The field's slot number, 0 to 5, which getMacBySplit replaces with this field's
                // text.
                int index = 0;
                String input_text = s.toString();
                int length = input_text.length();
                // Only a length of exactly 2 moves focus to the next field: typing "A" stays,
                // typing "AB" jumps to field two.
                if (length == 2) requestMacFocus(et_wds_link_mac2, et_wds_link_mac1);

                // The row position comes from the tag set in onBindViewHolder, because one holder
                // serves different rows over time.
                int postion = (int) itemView.getTag();
                String cuttentMac = getMacBySplit(input_text, postion, index);
                // The list is updated before the callback, so a listener calling getMacOfIndex
                // already sees the new value.
                MacList.set(postion, cuttentMac);
                mOnItemClickListener.onItemChanged(cuttentMac, postion);
            }
        };

        /**
         * Mac listener second item
         * ( XX : XX : XX : XX : XX : XX)
         */
        TextWatcher watcher2 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int index = 1;
                String input_text = s.toString();
                int length = input_text.length();
                if (length == 2) requestMacFocus(et_wds_link_mac3, et_wds_link_mac2);
                int postion = (int) itemView.getTag();
                String cuttentMac = getMacBySplit(input_text, postion, index);
                MacList.set(postion, cuttentMac);
                mOnItemClickListener.onItemChanged(cuttentMac, postion);
            }
        };

        /**
         * Mac listener third item
         * ( XX : XX : XX : XX : XX : XX)
         */
        TextWatcher watcher3 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int index = 2;
                String input_text = s.toString();
                int length = input_text.length();
                if (length == 2) requestMacFocus(et_wds_link_mac4, et_wds_link_mac3);
                int postion = (int) itemView.getTag();
                String cuttentMac = getMacBySplit(input_text, postion, index);
                MacList.set(postion, cuttentMac);
                mOnItemClickListener.onItemChanged(cuttentMac, postion);
            }
        };

        /**
         * Mac listener fourth item
         * ( XX : XX : XX : XX : XX : XX)
         */
        TextWatcher watcher4 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int index = 3;
                String input_text = s.toString();
                int length = input_text.length();
                if (length == 2) requestMacFocus(et_wds_link_mac5, et_wds_link_mac4);
                int postion = (int) itemView.getTag();
                String cuttentMac = getMacBySplit(input_text, postion, index);
                MacList.set(postion, cuttentMac);
                mOnItemClickListener.onItemChanged(cuttentMac, postion);
            }
        };


        /**
         * Mac listener fifth item
         * ( XX : XX : XX : XX : XX : XX)
         */
        TextWatcher watcher5 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int index = 4;
                String input_text = s.toString();
                int length = input_text.length();
                if (length == 2) requestMacFocus(et_wds_link_mac6, et_wds_link_mac5);
                int postion = (int) itemView.getTag();
                String cuttentMac = getMacBySplit(input_text, postion, index);
                MacList.set(postion, cuttentMac);
                mOnItemClickListener.onItemChanged(cuttentMac, postion);
            }
        };

        /**
         * Mac listener sixth item
         * ( XX : XX : XX : XX : XX : XX)
         */
        TextWatcher watcher6 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The sixth field has no next field, so there is no focus jump here.
                int index = 5;
                String input_text = s.toString();
                int postion = (int) itemView.getTag();
                String cuttentMac = getMacBySplit(input_text, postion, index);
                MacList.set(postion, cuttentMac);
                mOnItemClickListener.onItemChanged(cuttentMac, postion);
            }
        };

        /**
         * ViewHolder 建構子
         * @param itemView
         */
        public ViewHolder(View itemView) {
            // Each watcher is attached once here; onBindViewHolder later detaches and reattaches
            // these same instances.
            super(itemView);
            et_wds_link_mac1 = (EditText) itemView.findViewById(R.id.et_wds_link_mac1);
            et_wds_link_mac1.addTextChangedListener(watcher1);
            et_wds_link_mac1.setOnFocusChangeListener(listener);

            et_wds_link_mac2 = (EditText) itemView.findViewById(R.id.et_wds_link_mac2);
            et_wds_link_mac2.addTextChangedListener(watcher2);
            et_wds_link_mac2.setOnFocusChangeListener(listener);

            et_wds_link_mac3 = (EditText) itemView.findViewById(R.id.et_wds_link_mac3);
            et_wds_link_mac3.addTextChangedListener(watcher3);
            et_wds_link_mac3.setOnFocusChangeListener(listener);

            et_wds_link_mac4 = (EditText) itemView.findViewById(R.id.et_wds_link_mac4);
            et_wds_link_mac4.addTextChangedListener(watcher4);
            et_wds_link_mac4.setOnFocusChangeListener(listener);

            et_wds_link_mac5 = (EditText) itemView.findViewById(R.id.et_wds_link_mac5);
            et_wds_link_mac5.addTextChangedListener(watcher5);
            et_wds_link_mac5.setOnFocusChangeListener(listener);

            et_wds_link_mac6 = (EditText) itemView.findViewById(R.id.et_wds_link_mac6);
            et_wds_link_mac6.addTextChangedListener(watcher6);
            et_wds_link_mac6.setOnFocusChangeListener(listener);

            /**
             * edittext2 press backspace will focus to previous.
             */
            et_wds_link_mac2.setOnKeyListener((v, keyCode, event) -> {
                // Only key down is handled, so one press acts once. Returning
                // false lets the delete key still act on the field.
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // An empty field leaves the backspace nothing to delete, so focus moves back
                    // to the previous field instead.
                    String temp = et_wds_link_mac2.getText().toString();
                    if (temp.isEmpty()){
                        requestMacFocus(et_wds_link_mac1, et_wds_link_mac2);
                    }
                }
                return false;
            });

            /**
             * edittext3 press backspace will focus to previous.
             */
            et_wds_link_mac3.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                    String temp = et_wds_link_mac3.getText().toString();
                    if (temp.isEmpty()){
                        requestMacFocus(et_wds_link_mac2, et_wds_link_mac3);
                    }
                }
                return false;
            });

            /**
             * edittext4 press backspace will focus to previous.
             */
            et_wds_link_mac4.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                    String temp = et_wds_link_mac4.getText().toString();
                    if (temp.isEmpty()){
                        requestMacFocus(et_wds_link_mac3, et_wds_link_mac4);
                    }
                }
                return false;
            });

            /**
             * edittext5 press backspace will focus to previous.
             */
            et_wds_link_mac5.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                    String temp = et_wds_link_mac5.getText().toString();
                    if (temp.isEmpty()){
                        requestMacFocus(et_wds_link_mac4, et_wds_link_mac5);
                    }
                }
                return false;
            });

            /**
             * edittext6 press backspace will focus to previous.
             */
            et_wds_link_mac6.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                    String temp = et_wds_link_mac6.getText().toString();
                    if (temp.isEmpty()){
                        requestMacFocus(et_wds_link_mac5, et_wds_link_mac6);
                    }
                }
                return false;
            });

            /**
             * edittext6 of the last item hides the keyboard on next / enter.
             */
            et_wds_link_mac6.setOnEditorActionListener((tv,actionId,key)-> {
                // Only the last row consumes the editor action and hides the keyboard. Other rows
                // return false, so the default next action can move focus onward. The cast
                // requires mContext to be an Activity.
                if((int) itemView.getTag() == MacList.size()-1){
                    // key is null for soft keyboard actions. Using -1 makes the Enter test fail,
                    // so only actionId decides.
                    int keyCode  = key==null? -1:key.getKeyCode();
                    int action   = key==null? -1:key.getAction();
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            keyCode == KeyEvent.KEYCODE_ENTER && action == KeyEvent.ACTION_DOWN){
                        NVMUtils.hideKeyboard((Activity) mContext, tv);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * The method will trigger EditText to focus event.
     * @param newFocus focus this view.
     * @param oldFocus focus is changed from this view.
     */
    private void requestMacFocus(EditText newFocus, EditText oldFocus){
        // Clears the old field's focus before the new field asks for it.
        oldFocus.clearFocus();
        newFocus.requestFocus();
    }

    /**
     * refresh mac list & enable status callback
     * @param macList: array list<String> data
     */
    public void setData(List<String> macList,int maxSize,boolean isEmptyRemove) {
        // A list longer than maxSize is ignored entirely: no rows change and onGreyOutButton is
        // not called.
        if (macList.size() > maxSize) return;

        // Removes null and empty entries from the caller's own list, so that list must be
        // modifiable.
        if (isEmptyRemove){
            Iterator<String> iterator = macList.iterator();
            while (iterator.hasNext()){
                String mac = iterator.next();
                if (mac==null || mac.isEmpty()){
                    iterator.remove();
                }
            }
        }
        // Keeps at least one row to type into. For example, maxSize 4 with ["", null] and
        // isEmptyRemove becomes [""], a single empty row, and onGreyOutButton(false) follows
        // because 1 is not 4.
        if (macList.isEmpty())macList.add("");

        MacList.clear();
        MacList.addAll(macList);
        Max_Size = maxSize;
        notifyDataSetChanged();
        // With 4 entries and maxSize 4 this passes true.
        mOnItemClickListener.onGreyOutButton(MacList.size()==Max_Size);
    }

    /**
     * update mac item.
     * @param index will change mac index.
     * @param mac item mac info.
     */
    public void updateData(int index,String mac) {
        // A null entry is left unchanged. An index outside the list makes ArrayList.get throw
        // IndexOutOfBoundsException.
        if (MacList.get(index) == null) return;

        MacList.set(index,mac);

        notifyItemChanged(index); //Item Update
    }

    /**
     * append mac item while below the max size.
     * @param mac
     */
    public void addData(String mac) {
        // With Max_Size 4 and 3 rows, the fourth row is appended and reported, and
        // onGreyOutButton(true) follows. A fifth call does nothing.
        if (MacList.size()+1 <= Max_Size) {
            MacList.add(mac);
            notifyItemInserted(MacList.size()-1); //Item instered
            mOnItemClickListener.onItemChanged(mac,MacList.size()-1);
            if(MacList.size()==Max_Size)mOnItemClickListener.onGreyOutButton(true);
        }
    }

    /**
     * mac of the index, empty when out of range or missing
     * @param index
     * @return
     */
    public String getMacOfIndex(int index){
        // An index past the last row gives "", and a null entry also gives "", so callers never
        // receive null.
        if (index > MacList.size()-1)
            return "";

        return (MacList.get(index) != null)? MacList.get(index):"";
    }

    /**
     * check tag and combine to complete mac
     * @param input_text
     * @param tag
     * @param index
     * @return mac
     */
    private String getMacBySplit(String input_text, int tag, int index){
        // Splits the row's stored value into six slots, puts input_text in slot index, and joins
        // the slots with five separators. With stored parts AA and BB, index 2 and input CC, the
        // result is AA, BB, CC and three empty parts, separated.
        StringBuilder outBuilder = new StringBuilder();
        String [] listItems = {"", "", "", "", "", ""};

        if (MacList.size() > tag && MacList.get(tag) != null) {
            String[] mac = MacList.get(tag).split(mac_split);
            // Parts beyond the sixth are dropped.
            for (int i = 0; i < mac.length; i++) {
                if (i < 6){
                    listItems[i] = mac[i];
                }
            }
        }

        for (int i = 0; i < 6; i++) {
            if (index == i){
                outBuilder.append(input_text);
            }else {
                outBuilder.append(listItems[i]);
            }
            if (i != 5){
                outBuilder.append(mac_split);
            }
        }
        String outStr = outBuilder.toString();
        // When every slot is empty, for example after clearing the only filled field, the result
        // would be just five separators, so "" is returned and the row counts as empty.
        if(outStr.replace(mac_split, "").isEmpty()){
            return "";
        }
        return  outStr;
    }

    /**
     * Returns true as soon as any row is non-empty. It calls isEmpty on each entry, so it expects
     * entries to be non-null, as getMacBySplit and setData with isEmptyRemove leave them.
     */
    public boolean isWdsSettingEnable(){
        for (String item : MacList){
            if (!item.isEmpty()) return true;
        }
        return false;
    }
  }
