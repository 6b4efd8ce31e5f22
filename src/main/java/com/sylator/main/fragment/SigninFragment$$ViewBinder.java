/*
 * Looks up each view the sign-in fragment needs by id in the source, casts it into the matching
 * field of the target, and gives the login and menu buttons debounced click listeners that call
 * the target's handlers. unbind clears the same six fields, so the target holds none of these
 * views once it runs.
 */
package com.sylator.main.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sylator.app.R;

public class SigninFragment$$ViewBinder<T extends com.sylator.main.fragment.SigninFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so a layout that
    // lacks any of these ids stops binding at that step.
    view = finder.findRequiredView(source, R.id.et_opcode, "field 'etOpcode'");
    target.opCodeInput = finder.castView(view, R.id.et_opcode, "field 'etOpcode'");
    view = finder.findRequiredView(source, R.id.et_pin, "field 'etPin'");
    target.pinInput = finder.castView(view, R.id.et_pin, "field 'etPin'");
    view = finder.findRequiredView(source, R.id.et_password_pin, "field 'etPasswordPin'");
    target.passwordPinInput = finder.castView(view, R.id.et_password_pin, "field 'etPasswordPin'");
    view = finder.findRequiredView(source, R.id.btn_login_pin, "field 'btnLoginPin' and method 'pinLoginPressed'");
    target.loginButton = finder.castView(view, R.id.btn_login_pin, "field 'btnLoginPin'");
    // The debouncing listener drops a second tap that arrives before the first has been handled,
    // so a quick double tap calls onLoginPressed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.onLoginPressed();
      }
    });
    view = finder.findRequiredView(source, R.id.regStatus, "field 'regStatus'");
    target.regStatusIcon = finder.castView(view, R.id.regStatus, "field 'regStatus'");
    view = finder.findRequiredView(source, R.id.btn_menu, "field 'menuBtn' and method 'menuIconPressed'");
    target.menuButton = finder.castView(view, R.id.btn_menu, "field 'menuBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.onMenuPressed();
      }
    });
  }

  /**
   * Only the fields are nulled here; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.opCodeInput = null;
    target.pinInput = null;
    target.passwordPinInput = null;
    target.loginButton = null;
    target.regStatusIcon = null;
    target.menuButton = null;
  }
}
