package com.galtenor.game.collection.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.util.UserUtils;

/**
 * The module's screens: the layout of getLayoutId(), the presenter of createPresenter(), then
 * initViews(). Clicks on views given this listener reach singleClick.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    protected Context context;
    protected String tag;
    protected BasePresenter presenter;
    private ProgressDialog progressDialog;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    public abstract BasePresenter createPresenter();

    public abstract void singleClick(View view);

    /** true: the screen draws its own title bar, so the window's is turned off. */
    protected boolean isTitleBarEnabled() {
        return false;
    }

    /** true: the status bar takes the module's main colour. */
    protected boolean isStatusBarTinted() {
        return true;
    }

    /** Whether the layout's tv_title shows. */
    public boolean isTitleVisible() {
        return true;
    }

    /** true: a signed-out user is told to sign in and the screen closes. */
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        tag = getClass().getSimpleName();
        // requestWindowFeature has to run before setContentView, or the platform throws; so this
        // comes first.
        if (isTitleBarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // setStatusBarColor exists only from Lollipop, so older versions keep the theme's status
        // bar.
        if (isStatusBarTinted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.collection_main_color));
        }
        setContentView(getLayoutId());
        // Layouts without tv_title are allowed: findViewById returns null and nothing is hidden.
        View title = findViewById(R.id.tv_title);
        if (title != null) {
            title.setVisibility(isTitleVisible() ? View.VISIBLE : View.GONE);
        }
        // The presenter is made before initViews, so initViews may already use it.
        presenter = createPresenter();
        initViews();
        // This check comes after initViews, so initViews runs even when the screen then closes at
        // once.
        if (isLoginRequired() && !UserUtils.isLogin(this)) {
            Toast.makeText(this, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        singleClick(v);
    }

    public void showLoading(String message) {
        showProgressDialog(message);
    }

    public void hideLoading() {
        dismissProgressDialog();
    }

    public void showProgressDialog(String message) {
        // No dialog is shown for a screen that is already closing.
        if (isFinishing()) {
            return;
        }
        // One dialog per screen is reused; later calls only change its message and show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideSoftInput(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view or no input service leaves the keyboard as it is.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the screen is destroyed, so it does not outlive its
        // window.
        dismissProgressDialog();
        super.onDestroy();
    }
}
