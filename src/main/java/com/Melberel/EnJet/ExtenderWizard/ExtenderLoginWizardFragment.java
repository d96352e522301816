/*
 * First page of the extender wizard: the user either skips the account change, which tells the
 * activity to ignore the account, or enters a new username and password that are validated and
 * saved to the activity as an Account. Both paths push the operation-mode page onto the back
 * stack, and the cancel area calls the inherited goCancel.
 */
package com.Melberel.EnJet.ExtenderWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.Melberel.EnJet.R;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.Account;

import java.util.regex.Pattern;

public class ExtenderLoginWizardFragment extends BaseWizardFragment<DeviceExtenderWizardActivity> {
	private static final String TAG = "LoginWizardFragment";
	private static final boolean DEBUG = false;

	private EditText et_username, et_new_pwd, et_confirm_pwd;
	private TextView tv_error_message;
	private Button btn_ignore, btn_next;
	private RelativeLayout layout_cancel;

	public static ExtenderLoginWizardFragment newInstance() {
		return new ExtenderLoginWizardFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_extender_login_wizard, container, false);

		findViews(view);
		setListeners();

		return view;
	}

	private void findViews(View view) {
		et_username = view.findViewById(R.id.et_username);
		et_new_pwd = view.findViewById(R.id.et_new_pwd);
		et_confirm_pwd = view.findViewById(R.id.et_confirm_pwd);
		tv_error_message = view.findViewById(R.id.tv_error_message);
		btn_ignore = view.findViewById(R.id.btn_ignore);
		btn_next = view.findViewById(R.id.btn_next);
		layout_cancel = view.findViewById(R.id.layout_cancel);
	}

	private void setListeners() {
		// Skipping records the choice in the activity, so applyChanges sends a pw_ignore system
		// config instead of an account change.
		btn_ignore.setOnClickListener((view)-> {
			getRootActivity().ignoreAccountChanges();
			goNext();
		});
		// checkValue saves the account itself, so nothing is stored when validation fails.
		btn_next.setOnClickListener((view)-> {
			// validate the input before going on
			if (checkValue()) {
				goNext();
			}
		});
		layout_cancel.setOnClickListener((view)->{
			goCancel();
		});
	}

	@Override
	public void goNext() {
		// Each press adds a new operation-mode page to the back stack, so back returns here.
		getRootActivity().gotoNextFragment(OperationModeWizardFragment.newInstance());
	}

	// Check if all the account data are valid.
	private boolean checkValue() {
		String username = et_username.getText().toString();
		// Example: "admin_1" passes, while "my user" fails because a space is outside the allowed
		// set. A 13-character name fails the 12-character cap, and an empty name fails too.
		Pattern pattern = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
		if (username.length() < 1 || !pattern.matcher(username).matches() || username.length() > 12) {
			showErrorMessage(getString(R.string.NewAccountinvalidMessage));
			return false;
		}

		String ssid = et_new_pwd.getText().toString();
		Pattern pattern1 = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
		// The new password, held in ssid, follows the same 1 to 12 character rule and character
		// set as the username.
		if (ssid.length() < 1 || !pattern1.matcher(ssid).matches() || ssid.length() > 12) {
			showErrorMessage(getString(R.string.NewAccountinvalidMessage));
			return false;
		}

		String confirmpassword = et_confirm_pwd.getText().toString();
		// The two are compared exactly, so a difference only in letter case also fails.
		if (!ssid.equals(confirmpassword)) {
			showErrorMessage(getString(R.string.ConfirmPasswordNotMatchMessage));
			return false;
		}
		// Hides any earlier error before the account is handed to the activity.
		tv_error_message.setVisibility(View.GONE);
		getRootActivity().saveAccount(new Account(username, ssid));
		return true;
	}

	private void showErrorMessage(String text) {
		tv_error_message.setText(text);
		tv_error_message.setVisibility(View.VISIBLE);
	}
}
