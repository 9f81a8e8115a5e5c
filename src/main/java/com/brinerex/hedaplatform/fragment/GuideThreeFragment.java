/*
 * Last page of the guide: it fades an image in with anim_alpha, and its go button opens
 * LoginActivity, closes the host activity and writes "first" under the key "first" in the default
 * preferences.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.LoginActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class GuideThreeFragment extends BaseFragment {
    @ViewInject(R.id.iv)
    private ImageView iv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guide_three,container,false);
        // Binds iv and the ib_go click to onClick. It must run before init uses iv.
        ViewUtils.inject(this,v);
        // pref and editor are inherited fields, and they are set here so that onClick can write
        // with editor.
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The animation starts here, after onCreateView has injected iv.
        init();
    }

    private void init(){
        AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha);
        iv.startAnimation(alphaAnimation);
    }

    @OnClick({R.id.ib_go})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.ib_go:
                Intent i = new Intent(getActivity(),LoginActivity.class);
                startActivity(i);
                // finish() does not stop this method, so the preference write below still runs.
                getActivity().finish();
                // commit writes the value synchronously before the handler returns.
                editor.putString("first","first").commit();
                break;
            default:
                break;
        }
    }
}
