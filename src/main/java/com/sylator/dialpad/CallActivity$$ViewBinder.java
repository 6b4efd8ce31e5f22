/*
 * Connects CallActivity's annotated view fields to the views of its inflated layout and
 * disconnects them again. bind looks up each id in the source through the finder, casts the result
 * to the field's type and assigns it. unbind clears the same twelve fields. bind must run after
 * the layout has been set, because every lookup is required.
 */
package com.sylator.dialpad;

import butterknife.ButterKnife;

import com.sylator.app.R;

public class CallActivity$$ViewBinder<T extends CallActivity> implements ButterKnife.ViewBinder<T> {

    /**
     * Each lookup uses findRequiredView, so a missing id makes ButterKnife throw with the quoted
     * description in its message instead of leaving a null field. castView then converts the found
     * View to the declared field type, for example the TextView for the caller name.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.callerNameView = finder.castView(finder.findRequiredView(source, R.id.callview_callerName, "field 'calleName'"), R.id.callview_callerName, "field 'calleName'");
        target.callStatusView = finder.castView(finder.findRequiredView(source, R.id.callview_callDuration, "field 'callStatusView'"), R.id.callview_callDuration, "field 'callStatusView'");
        target.calleePhotoView = finder.castView(finder.findRequiredView(source, R.id.icon, "field 'calle_photo'"), R.id.icon, "field 'calle_photo'");
        target.hangupButton = finder.castView(finder.findRequiredView(source, R.id.callview_hangup_button, "field 'declineBtn'"), R.id.callview_hangup_button, "field 'declineBtn'");
        target.loudspeakerButton = finder.castView(finder.findRequiredView(source, R.id.call_loudSpeaker_button, "field 'loudspeaker'"), R.id.call_loudSpeaker_button, "field 'loudspeaker'");
        target.muteButton = finder.castView(finder.findRequiredView(source, R.id.call_mute_button, "field 'muteButton'"), R.id.call_mute_button, "field 'muteButton'");
        target.dtmfButton = finder.castView(finder.findRequiredView(source, R.id.call_dtmf_button, "field 'dtmfButton'"), R.id.call_dtmf_button, "field 'dtmfButton'");
        target.acceptContainer = finder.castView(finder.findRequiredView(source, R.id.container_accept, "field 'containerAccept'"), R.id.container_accept, "field 'containerAccept'");
        // No cast is needed here because acceptImageView is declared as a plain View.
        target.acceptImageView = finder.findRequiredView(source, R.id.image_accept, "field 'imageAccept'");
        target.rippleBackground = finder.castView(finder.findRequiredView(source, R.id.content, "field 'rippleBackground'"), R.id.content, "field 'rippleBackground'");
        target.callControlContainer = finder.castView(finder.findRequiredView(source, R.id.container_call_control, "field 'containerCallControl'"), R.id.container_call_control, "field 'containerCallControl'");
        target.callHoldButton = finder.castView(finder.findRequiredView(source, R.id.call_hold_button, "field 'callHoldButton'"), R.id.call_hold_button, "field 'callHoldButton'");
    }

    /**
     * Nulls every field that bind set, so the activity holds no view references after unbinding.
     * The fields must not be used after this call.
     */
    @Override public void unbind(T target) {
        target.callerNameView = null;
        target.callStatusView = null;
        target.calleePhotoView = null;
        target.hangupButton = null;
        target.loudspeakerButton = null;
        target.muteButton = null;
        target.dtmfButton = null;
        target.acceptContainer = null;
        target.acceptImageView = null;
        target.rippleBackground = null;
        target.callControlContainer = null;
        target.callHoldButton = null;

    }
}
