/*
 * Shows each device's result from the wizard's device requests and lets the user retry, log in
 * again or delete devices before moving on to the login step. setAdapterData rebuilds devicelist
 * from the activity's config-options map and enables Done only when no row carries an error code
 * or MISSING_DATA status. The first view build also starts the device requests. Later builds only
 * restore the button from processStatus. goNext chooses which MAC the next step uses, keeping the
 * current selection when that device is still listed.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.DeviceGroupsetLoginStatusAdapter;
import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.GroupSetting.DeviceOptionsResult;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.Account;

import java.util.ArrayList;
import java.util.Map;

public class WizardGroupResultFragment extends BaseWizardFragment<DeviceWizardActivity> implements LoginDialogFragment.LoginDialogListener {
	private final static String TAG = "WizGroupResult";
	private final static boolean DEBUG = false;

	private Button btn_done;

	private ProgressBar progressbar;
	private DeviceGroupsetLoginStatusAdapter mAdapter;
	private RecyclerView recyclerview;
	/**
	 * setAdapterData swaps in a new list and passes it to the adapter; the click handlers index
	 * into whichever list is current.
	 */
	private ArrayList<DeviceOptionsResult> devicelist = new ArrayList<>();
	private boolean processStatus = false;
	/**
	 * isInit makes the first initView load the data and start the requests; rebuilt views after
	 * back navigation skip both.
	 */
	private boolean isInit = true, isAllSuccess = false;


	public static WizardGroupResultFragment newInstance(){
		return new WizardGroupResultFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_wizard_group_result, container, false);
		findViews(root);
		setListeners(root);
		initView();
		return root;
	}

	private void findViews(View root){
		btn_done = root.findViewById(R.id.btn_next);
		recyclerview = root.findViewById(R.id.recyclerview);
		progressbar = root.findViewById(R.id.progressbar);
	}

	private void setListeners(View root){
		root.findViewById(R.id.layout_cancel).setOnClickListener(v -> goCancel());
		root.findViewById(R.id.btn_back).setOnClickListener(v -> goBack());
		btn_done.setOnClickListener(v -> {
			goNext();
		});

		mAdapter = new DeviceGroupsetLoginStatusAdapter(getContext(), devicelist);
		mAdapter.setOnItemClickListener(new DeviceGroupsetLoginStatusAdapter.OnItemClickListener() {
			@Override
			public void onItemClickDelete(final int position) { showDeleteAlertDialog(position, devicelist.size() <= 1); }
			@Override
			public void onClickItemLogin(final int position) {
				DeviceWizardActivity.DeviceConfigOptions options =getRootActivity().getDeviceConfigOptions(devicelist.get(position).bonjourDeviceInfo);
				// A login failure opens the login dialog, prefilled with the retry account or else
				// the stored account for the upper-cased MAC. Any other result clears the retry
				// account and re-sends the request.
				if(options.getRequestErrorCode() == DeviceOptionsResult.RequestErrorCode.LOGIN_ACCOUNT_FAIL){
					Account account = null;
					if(options.getRetryAccount() == null)
						account = getRootActivity().getDBLoginAccount(options.macAddress.toUpperCase());
					else account = options.getRetryAccount();
					showAskLoginDialog(account, options.getDeviceName(), options.macAddress);
				}else{
					options.setRetryAccount(null);
					getRootActivity().retryDeviceRequest(devicelist.get(position).bonjourDeviceInfo);
				}
			}
		});
	}

	private void initView() {
		DividerItemDecoration ido = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
		recyclerview.addItemDecoration(ido);
		recyclerview.setNestedScrollingEnabled(false);
		recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerview.setAdapter(mAdapter);
		if(isInit) {
			isInit = false;
			setAdapterData();
			getRootActivity().startDeviceRequests();
		}
		setNextButton(processStatus);
	}

	@Override
	public void goNext(){
		// Example: selected A with rows [B, A]: B is noted, then A matches and resets it, so the
		// selection stays A. Rows [B, C] switch the selection to B. Rows without device info are
		// skipped, and an empty list changes nothing.
		String macaddr = null, selected_mac = getRootActivity().getSelectedMacAddress();
		for(DeviceOptionsResult do_result : devicelist){
			if(do_result.bonjourDeviceInfo == null || do_result.bonjourDeviceInfo.macAddress == null) continue;
			if(do_result.bonjourDeviceInfo.macAddress.equals(selected_mac)){
				// the selected device is still listed, keep it
				macaddr = null;
				break;
			}else{
				if( macaddr == null ) macaddr = do_result.bonjourDeviceInfo.macAddress;
			}
		}
		if (macaddr != null) getRootActivity().setMacAddress(macaddr);
		getRootActivity().gotoNextFragment(WizardLoginFragment.newInstance());
	}

	public void setAdapterData() {
		Log.d(TAG, "setAdapterData");
		devicelist = new ArrayList<>();
		boolean all_error = false;
		for(Map.Entry<BonjourDeviceInfo, DeviceWizardActivity.DeviceConfigOptions> item : getRootActivity().getDeviceConfigOptionsMap().entrySet()) {
			final DeviceOptionsResult.RequestErrorCode error_code =item.getValue().getRequestErrorCode();
			final DeviceOptionsResult.ApplyStatus apply_status = item.getValue().getStatus();
			// Despite its name, one failing row sets the flag: two rows with one error code give
			// processStatus false and disable Done. An empty map leaves Done enabled.
			all_error |= (error_code != null || apply_status == DeviceOptionsResult.ApplyStatus.MISSING_DATA);
			devicelist.add( new DeviceOptionsResult(item.getKey(), error_code, apply_status));
		}
		mAdapter.setdata(devicelist);


		this.processStatus = !all_error;
		setNextButton(processStatus);
	}

	private void setNextButton(boolean enabled) {
		btn_done.setAlpha(enabled ? 1.0f : 0.5f);
		btn_done.setEnabled(enabled);
	}

	private boolean showAskLoginDialog(Account account, String devicename, String mac){
		showBlur(true);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment previous = getFragmentManager() .findFragmentByTag("asklogin");
		if (previous != null) {
			ft.remove (previous);
		}
		ft.addToBackStack(null);

		LoginDialogFragment login_dialog = new LoginDialogFragment();
		Bundle args = new Bundle();
		args.putString("deviceName", "\"" + devicename + "\"");
		// The mac travels with the dialog so onLoginSubmit and onLoginCancel can name the device
		// to the activity.
		args.putString("mac", mac);
		if(account == null){
			account = new Account();
		}
		args.putString("username", account.username);
		args.putString("password", account.password);
		login_dialog.setArguments(args);
		login_dialog.setTargetFragment(this, 0);

		login_dialog.show(ft,"asklogin");

		return true;
	}

	private void showDeleteAlertDialog(final int index, boolean last) {
		// Once confirmed, the last row sends the user back; otherwise the activity drops the
		// device and the rows are rebuilt from its map.
		NVMUtils.showDeleteAlert(getActivity(), devicelist.get(index).bonjourDeviceInfo.name, getString(R.string.ApDeleteMessage), true, (dialog, which) -> {
			if(last){
				goBack();
			}else{
				getRootActivity().removeBonjourDevice(devicelist.get(index).bonjourDeviceInfo);
				setAdapterData();
			}
		}, null);
	}
	@Override
	public void onLoginCancel(String mac) {
		getRootActivity().onLoginCancel(mac);
	}

	@Override
	public void onLoginSubmit(String host, int port, String username, String password, String mac) {
		getRootActivity().onLoginSubmit(username , password , mac);
	}

	private void showBlur(boolean show){
	}

}
