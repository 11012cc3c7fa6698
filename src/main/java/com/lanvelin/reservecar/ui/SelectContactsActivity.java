/*
 * Shows the phone contacts supplied by the application context as a sorted list and returns the
 * tapped contact's name and phone number to the calling activity. onCreate wires the side bar,
 * header, adapter and list view, then loadContacts reads the contacts on a background thread and
 * posts them as a Message to the handler built by createContactsHandler. The handler sorts the
 * list on the main thread and refills the contacts field, which both the adapter and the item
 * click listener read. Tapping a contact with no phone number only shows a toast; otherwise the
 * result is set with RESULT_OK and the screen finishes.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.ContactsListAdapter;
import com.lanvelin.reservecar.util.Contact;
import com.lanvelin.reservecar.util.SortKeyComparator;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通讯录列表页
 */
public class SelectContactsActivity extends BaseActivity {

    private HeaderView header;

    private ListView listView;

    private ContactsListAdapter adapter;

    /**
     * The click listener indexes this list by row position, so it must hold the same contacts in
     * the same order that the adapter shows.
     */
    private List<Contact> contacts = new ArrayList<>();

    private AppContext appContext;

    private Handler handler;

    private SideBar sideBar;
    private SortKeyComparator comparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        appContext = (AppContext) getApplication();
        sideBar = (SideBar) findViewById(R.id.addresslist_sidrbar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The side bar hands over a letter string and only its first character is used as
                // the section key; a result of -1 leaves the list where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        header = (HeaderView) findViewById(R.id.contacts_hearder_div);
        header.showBackButton(this);
        header.showTitle("选择乘车人");
        comparator = new SortKeyComparator();
        // The adapter gets the same list object, which is still empty here and is filled later by
        // the handler.
        adapter = new ContactsListAdapter(getApplicationContext(), contacts, R.layout.listitem_contacts);

        listView = (ListView) findViewById(R.id.addresslist);

        listView.setAdapter(adapter);

        // new Handler() with no arguments binds to the looper of the calling thread, the main
        // thread during onCreate, so handleMessage can touch views; it must exist before
        // loadContacts, which posts to it.
        handler = createContactsHandler();

        loadContacts(handler);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("userName", contacts.get(position).getName());
                if (TextUtils.isEmpty(contacts.get(position).getPhoneNumber())) {
                    ToastUtils.showToast(SelectContactsActivity.this, "请选择有联系电话的用户");
                } else {
                    // Every "+86" in the number is removed, so "+8612345678901" is returned as
                    // "12345678901".
                    intent.putExtra("userNumber", contacts.get(position).getPhoneNumber().replace("+86", ""));
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });
    }


    private Handler createContactsHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("已加载完成：" + msg.what);
                // msg.what carries the list size on success and -1 on failure, so an empty contact
                // list (what == 0) still takes this branch and clears the list.
                if (msg.what >= 0) {// 加载成功
                    List<Contact> list = (List<Contact>) msg.obj;
                    // Collections.sort reorders the received list in place before it is copied
                    // into the field the adapter shows.
                    Collections.sort(list, comparator);
                    contacts.clear();
                    contacts.addAll(list);
                    adapter.setContacts(contacts);
                    adapter.notifyDataSetChanged();
                } else if (msg.what == -1) {// 加载失败
                }
                if (adapter.getCount() == 0) {// 列表为空
                }
            }
        };
    }

    /**
     * 载入通讯录用户联系电话
     */
    private void loadContacts(final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    List<Contact> list = appContext.getContactList();
                    // The size goes into what so the handler can tell success (zero or more) from
                    // the -1 set in the catch block.
                    msg.what = list.size();
                    msg.obj = list;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                // One message is sent whether loading succeeded or failed; on failure obj carries
                // the exception instead of a list.
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 页面销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the checked flag on every contact held by this screen before it goes away.
        for (Contact contact : contacts) {
            contact.setChecked(false);
        }
    }
}
