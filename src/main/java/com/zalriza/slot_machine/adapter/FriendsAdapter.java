package com.zalriza.slot_machine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalriza.slot_machine.model.Friend;
import com.zalriza.slot_machine.view.FriendItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One FriendItem row a friend, its check box bound to that friend.
 */
public class FriendsAdapter extends BaseAdapter {

	private Context context;
	private List<Friend> items = new ArrayList<Friend>();

	public FriendsAdapter(Context context) {
		this.context = context;
	}

	public void addList(List<Friend> friends) {
		items.addAll(friends);
		notifyDataSetChanged();
	}

	public List<Friend> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Friend getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getUid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItem item = convertView != null ? (FriendItem) convertView : new FriendItem(context);
		Friend friend = getItem(position);
		// The friend is bound first, so setting the box writes this friend's own state back.
		item.setFriend(friend);
		item.setChecked(friend.isChecked());
		item.setName(friend.getName() + " " + friend.getSurname());
		return item;
	}
}
