/*
 * Binds the sign-in layout's three text fields and login button into the activity's fields. It
 * gives the button a debounced click listener that calls saveSettingsAndLogin. unbind clears the
 * same four fields.
 */
package com.sylator.main.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sylator.app.R;

// Generated code from Butter Knife. Do not modify!
public class SignInActivity$$ViewBinder<T extends com.sylator.main.activity.SignInActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the layout lacks the id, so each of
    // these ids must exist in activity_login.
    view = finder.findRequiredView(source, R.id.et_pin, "field 'etPin'");
    target.etPin = finder.castView(view, R.id.et_pin, "field 'etPin'");
    view = finder.findRequiredView(source, R.id.et_opcode, "field 'etOpcode'");
    target.etOpcode = finder.castView(view, R.id.et_opcode, "field 'etOpcode'");
    view = finder.findRequiredView(source, R.id.et_password_pin, "field 'etPasswordPin'");
    target.etPasswordPin = finder.castView(view, R.id.et_password_pin, "field 'etPasswordPin'");
    view = finder.findRequiredView(source, R.id.btn_login_pin, "field 'btnLoginPin' and method 'pinLoginPressed'");
    target.btnLoginPin = finder.castView(view, R.id.btn_login_pin, "field 'btnLoginPin'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.saveSettingsAndLogin();
        }
      });
  }

  /**
   * Reached through ButterKnife.unbind in the activity's onDestroy; nulling the fields drops the
   * activity's references to its views.
   */
  @Override public void unbind(T target) {
    target.etPin = null;
    target.etOpcode = null;
    target.etPasswordPin = null;
    target.btnLoginPin = null;
  }
}
