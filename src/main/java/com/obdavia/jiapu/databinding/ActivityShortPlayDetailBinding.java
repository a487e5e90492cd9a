/*
 * Wraps the inflated short-play detail layout, holding its LinearLayout root and seventeen child
 * views as final fields so callers don't repeat id lookups. Callers either inflate the layout
 * through one of the two inflate overloads, both of which end in bind, or pass an already inflated
 * root straight to bind. bind resolves every view in a fixed order. It then either builds the
 * instance with all of them or throws naming the first id it could not find, so a constructed
 * binding never holds a null view.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityShortPlayDetailBinding implements ViewBinding {
  /**
   * Holds the same object that bind received, cast to LinearLayout, and getRoot hands it back.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final GridLayout glEpisodes;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final ImageView ivCollect;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llCollect;

  @NonNull
  public final LinearLayout llEpisodesWrap;

  @NonNull
  public final TextView tvActor;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvCollect;

  @NonNull
  public final TextView tvDirector;

  @NonNull
  public final TextView tvEpisodesTitle;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvYear;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found.
   */
  private ActivityShortPlayDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView btnPlay,
      @NonNull GridLayout glEpisodes, @NonNull TextView ivBack, @NonNull ImageView ivCollect,
      @NonNull ImageView ivCover, @NonNull LinearLayout llCollect,
      @NonNull LinearLayout llEpisodesWrap, @NonNull TextView tvActor, @NonNull TextView tvCategory,
      @NonNull TextView tvCollect, @NonNull TextView tvDirector, @NonNull TextView tvEpisodesTitle,
      @NonNull TextView tvIntro, @NonNull TextView tvStats, @NonNull TextView tvStatus,
      @NonNull TextView tvTitle, @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.glEpisodes = glEpisodes;
    this.ivBack = ivBack;
    this.ivCollect = ivCollect;
    this.ivCover = ivCover;
    this.llCollect = llCollect;
    this.llEpisodesWrap = llEpisodesWrap;
    this.tvActor = tvActor;
    this.tvCategory = tvCategory;
    this.tvCollect = tvCollect;
    this.tvDirector = tvDirector;
    this.tvEpisodesTitle = tvEpisodesTitle;
    this.tvIntro = tvIntro;
    this.tvStats = tvStats;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
    this.tvYear = tvYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Behaves like the three-argument form with a null parent and false, so the root gets no layout
   * params from any container.
   */
  @NonNull
  public static ActivityShortPlayDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShortPlayDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it. Attaching is
    // done separately below so that bind always receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_short_play_detail, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout containing all seventeen ids. Any other root type fails at the
   * cast before construction with a ClassCastException.
   */
  @NonNull
  public static ActivityShortPlayDetailBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block and skips the constructor call, leaving id set to
    // the id that was just tried.
    missingId: {
      // Lookups run in this order, so when several ids are absent only the earliest is reported.
      // For example, if both tv_intro and tv_year are missing, the message names tv_intro.
      id = R.id.btn_play;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.gl_episodes;
      GridLayout glEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (glEpisodes == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_collect;
      ImageView ivCollect = ViewBindings.findChildViewById(rootView, id);
      if (ivCollect == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_collect;
      LinearLayout llCollect = ViewBindings.findChildViewById(rootView, id);
      if (llCollect == null) {
        break missingId;
      }

      id = R.id.ll_episodes_wrap;
      LinearLayout llEpisodesWrap = ViewBindings.findChildViewById(rootView, id);
      if (llEpisodesWrap == null) {
        break missingId;
      }

      id = R.id.tv_actor;
      TextView tvActor = ViewBindings.findChildViewById(rootView, id);
      if (tvActor == null) {
        break missingId;
      }

      id = R.id.tv_category;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tv_collect;
      TextView tvCollect = ViewBindings.findChildViewById(rootView, id);
      if (tvCollect == null) {
        break missingId;
      }

      id = R.id.tv_director;
      TextView tvDirector = ViewBindings.findChildViewById(rootView, id);
      if (tvDirector == null) {
        break missingId;
      }

      id = R.id.tv_episodes_title;
      TextView tvEpisodesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodesTitle == null) {
        break missingId;
      }

      id = R.id.tv_intro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tv_stats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_year;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned a view.
      return new ActivityShortPlayDetailBinding((LinearLayout) rootView, btnPlay, glEpisodes,
          ivBack, ivCollect, ivCover, llCollect, llEpisodesWrap, tvActor, tvCategory, tvCollect,
          tvDirector, tvEpisodesTitle, tvIntro, tvStats, tvStatus, tvTitle, tvYear);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // says which layout id is absent rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
