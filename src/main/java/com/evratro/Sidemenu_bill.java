/*
 * Shows the signed-in user's saved cards in a single-choice list and lets the user delete one.
 * Each time the screen resumes, loadCards clears the shared cards list and refills it from the
 * member server's againList endpoint. CardAdapter renders that same list object, so changes appear
 * after notifyDataSetChanged. A delete asks for confirmation, then calls againDel with the user id
 * and card id. On success it reloads with afterDelete set, so an emptied list does not close the
 * screen.
 */
package com.evratro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.evratro.uikit.BaseActivity;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;

public class Sidemenu_bill extends BaseActivity
{
	ListView listView;
	CardAdapter adapter;
	ArrayList<JSONObject> cards = new ArrayList<JSONObject>();
	void initViews()
	{
		((TextView)findViewById(R.id.mycreditcard_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		
		listView = (ListView) findViewById(R.id.mycreditcard_listview);
		// The adapter keeps a reference to cards rather than a copy, which is why loadCards can
		// change the list and then just notify.
		adapter = new CardAdapter(this, cards);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pushview, R.anim.pushedview);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycreditcard);
		initViews();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading in onResume also refreshes the list when the user returns from another screen.
		loadCards(false);
	}
	private void loadCards(boolean afterDelete)
	{
		// The list is cleared and the adapter notified before the request, so old rows vanish
		// while it runs; on any failure the list stays empty.
		cards.clear();
		adapter.notifyDataSetChanged();
		// The card list is looked up with the user token as a path segment.
		String agn_url = String.format(AppCenter.memberRootAddress + "/reservation/againList/%s", AppHelper.getUserToken(this));
		HttpRequest httpRequest = new HttpRequest(agn_url, null, false);
		httpRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener()
		{
			@Override public void didFinishConnectionWithDoc(String doc)
			{
				if(!TextUtils.isEmpty(doc))
				{
					try
					{
						JSONObject json = new JSONObject(doc);
						// Any message other than success leaves the list empty with no alert; a
						// missing result or data key throws JSONException, which is only logged.
						if(json.getJSONObject("result").getString("message").equals("success"))
						{
							if(json.getJSONArray("data").length()>0)
							{
								for(int i=0; i<json.getJSONArray("data").length(); i++)
								{
									cards.add(json.getJSONArray("data").getJSONObject(i));
								}
							}
							else
							{
								// An empty list closes the screen, except when reloading after a delete
								if(!afterDelete)
									new AlertDialog.Builder(Sidemenu_bill.this).setTitle(R.string.alerttitle).setMessage("저장된 카드 정보가 없습니다").setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener()
									{@Override public void onClick(DialogInterface dialog, int which)
									{
										// Closes the screen with the same slide transition that
										// onBackPressed uses.
										finish();
										overridePendingTransition(R.anim.pushview, R.anim.pushedview);
									}}).show();
							}
						}
						adapter.notifyDataSetChanged();
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			@Override public void didFailedConnectionWithError(int code)
			{
				// A connection failure shows the same no-saved-cards message but, unlike the
				// empty-list case, leaves the screen open.
				AppHelper.showAlertWithMessage(Sidemenu_bill.this, "저장된 카드 정보가 없습니다");
			}
		});
		httpRequest.start();
	}
	
	private class CardAdapter extends BaseAdapter
	{
		Activity activity;
		LayoutInflater inflater;
		ArrayList<JSONObject> cards = null;
		CardAdapter(Activity context, ArrayList<JSONObject> cards)
		{
			activity = context;
			// Uses the outer activity's getSystemService rather than the passed context; both are
			// this activity when the adapter is built in initViews.
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.cards = cards;
		}
		@Override public int getCount() {return cards.size();}
		@Override public JSONObject getItem(int position){return cards.get(position);}
		@Override public long getItemId(int position){return position;}
		
		class ViewHolder
		{
			String id;
			TextView cardName;
			TextView cardNum;
			Button deleteButton;
		}
		/**
		 * This shared field is reassigned at the start of each getView call, so it is only valid
		 * within that call.
		 */
		ViewHolder holder;
		@Override public View getView(int position, View view, ViewGroup parent)
		{
			boolean createView = true;
			// A recycled row is reused only when its tag is a ViewHolder; otherwise a fresh row is
			// inflated.
			if(view==null || !(view.getTag() instanceof ViewHolder))
				createView = true;
			else
			{
				holder = (ViewHolder) view.getTag();
				createView = false;
			}
			if(createView)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.creditcard, parent, false);
				holder.cardName = (TextView)view.findViewById(R.id.card_name);
				holder.cardNum = (TextView)view.findViewById(R.id.card_num);
				holder.deleteButton = (Button)view.findViewById(R.id.del_btn);
				view.setTag(holder);
			}
			JSONObject card  = cards.get(position);
			// Stays empty if the row's JSON has no id, and this value is what the delete request
			// sends.
			String cardId = "";
			try
			{
				cardId = card.getString("id");
				holder.id = card.getString("id");
				holder.cardName.setText(card.getString("cardNickName"));
				holder.cardNum.setText(card.getString("cardSecretNumber"));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			// Final copy so the click listener can capture the id read for this position.
			final String cardId2 = cardId;
			holder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
					try
					{
						// The confirmation text is built from the captured card object, so it
						// matches the clicked row even after that view is recycled.
						alert_confirm.setMessage(String.format("%s %s \n위 카드 정보를 삭제합니다", card.getString("cardNickName"), card.getString("cardSecretNumber")));
						alert_confirm.setNegativeButton("취소", null);
						alert_confirm.setPositiveButton("삭제", new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialog, int which)
							{
								Log.d("asdf", "click");
								// Deletion is keyed by the user id, not the token used for
								// listing, plus the card id.
								String agn_url = String.format(AppCenter.memberRootAddress + "/reservation/againDel/%s/%s", AppHelper.getUserId(activity), cardId2);
								HttpRequest httpRequest = new HttpRequest(agn_url, null, false);
								httpRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener()
								{
									@Override public void didFinishConnectionWithDoc(String doc)
									{
										if(!TextUtils.isEmpty(doc))
										{
											try
											{
												JSONObject json = new JSONObject(doc);
												if(json.getJSONObject("result").getString("message").equals("success"))
												{
													// afterDelete=true keeps the screen open if that was
													// the last card.
													loadCards(true);
												}
												else
												{
													AppHelper.showAlertWithMessage(Sidemenu_bill.this, "카드 정보에 실패하였습니다. 관리자에게 문의해주세요.");
												}
											}
											catch(JSONException e)
											{
												e.printStackTrace();
											}
										}
									}
									@Override public void didFailedConnectionWithError(int code)
									{
									}
								});
								httpRequest.start_ssl();
							}
						});
					}
					catch(JSONException e1)
					{
						e1.printStackTrace();
					}
					
					alert_confirm.show();
				}
			});
			return view;
		}
	}
}
