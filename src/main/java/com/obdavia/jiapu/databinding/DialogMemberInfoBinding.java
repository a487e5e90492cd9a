/*
 * Keeps typed references to the views of the member detail layout: avatar, name, generation name,
 * birth, region, code, alive status, a death section with its divider, photo and intro containers,
 * and three action buttons. inflate creates the layout and defers to bind, which resolves each
 * view by id and builds the instance through the private constructor. A missing view makes bind
 * throw, so a returned binding always has every field set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 成员信息弹窗的绑定类
 * 
 * 实现ViewBinding接口，提供对dialog_member_info.xml布局的类型安全访问。
 * 用于显示成员详细信息和操作，包括：
 * - 成员基本信息展示（头像、姓名、辈分、出生日期、编码等）
 * - 状态信息显示（存活状态、死亡信息等）
 * - 相片墙展示功能
 * - 简介信息显示
 * - 各种操作按钮（编辑、实名认证、五服等）
 */
public final class DialogMemberInfoBinding implements ViewBinding {
  /**
   * The LinearLayout root passed to bind, returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * 编辑按钮
   */
  @NonNull
  public final TextView btnEditMine;

  /**
   * 实名认证按钮
   */
  @NonNull
  public final TextView btnVerify;

  /**
   * 五服按钮
   */
  @NonNull
  public final TextView btnWufu;

  /**
   * 死亡信息分割线
   */
  @NonNull
  public final View dividerDeath;

  /**
   * 成员头像显示控件
   */
  @NonNull
  public final ImageView ivAvatar;

  /**
   * 死亡信息容器
   */
  @NonNull
  public final LinearLayout llDeath;

  /**
   * 简介信息容器
   */
  @NonNull
  public final LinearLayout llIntroWrap;

  /**
   * 相片容器
   */
  @NonNull
  public final LinearLayout llPhotos;

  /**
   * 相片包装容器
   */
  @NonNull
  public final LinearLayout llPhotosWrap;

  /**
   * 存活状态显示文本
   */
  @NonNull
  public final TextView tvAlive;

  /**
   * 出生日期显示文本
   */
  @NonNull
  public final TextView tvBirth;

  /**
   * 成员编码显示文本
   */
  @NonNull
  public final TextView tvCode;

  /**
   * 死亡信息显示文本
   */
  @NonNull
  public final TextView tvDeath;

  /**
   * 辈分名称显示文本
   */
  @NonNull
  public final TextView tvGenerationName;

  /**
   * 简介信息显示文本
   */
  @NonNull
  public final TextView tvIntro;

  /**
   * 成员姓名显示文本
   */
  @NonNull
  public final TextView tvName;

  /**
   * 地区信息显示文本
   */
  @NonNull
  public final TextView tvRegion;

  /**
   * Reached only from bind once all lookups have succeeded. It just stores the references.
   */
  private DialogMemberInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView btnEditMine,
      @NonNull TextView btnVerify, @NonNull TextView btnWufu, @NonNull View dividerDeath,
      @NonNull ImageView ivAvatar, @NonNull LinearLayout llDeath, @NonNull LinearLayout llIntroWrap,
      @NonNull LinearLayout llPhotos, @NonNull LinearLayout llPhotosWrap, @NonNull TextView tvAlive,
      @NonNull TextView tvBirth, @NonNull TextView tvCode, @NonNull TextView tvDeath,
      @NonNull TextView tvGenerationName, @NonNull TextView tvIntro, @NonNull TextView tvName,
      @NonNull TextView tvRegion) {
    this.rootView = rootView;
    this.btnEditMine = btnEditMine;
    this.btnVerify = btnVerify;
    this.btnWufu = btnWufu;
    this.dividerDeath = dividerDeath;
    this.ivAvatar = ivAvatar;
    this.llDeath = llDeath;
    this.llIntroWrap = llIntroWrap;
    this.llPhotos = llPhotos;
    this.llPhotosWrap = llPhotosWrap;
    this.tvAlive = tvAlive;
    this.tvBirth = tvBirth;
    this.tvCode = tvCode;
    this.tvDeath = tvDeath;
    this.tvGenerationName = tvGenerationName;
    this.tvIntro = tvIntro;
    this.tvName = tvName;
    this.tvRegion = tvRegion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Every public field is a view found inside this root.
    return rootView;
  }

  /**
   * 膨胀布局并创建绑定类实例
   * 
   * @param inflater LayoutInflater实例，用于膨胀布局
   * @return DialogMemberInfoBinding实例
   */
  @NonNull
  public static DialogMemberInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller decides where the view goes.
    return inflate(inflater, null, false);
  }

  /**
   * 膨胀布局并创建绑定类实例
   * 
   * @param inflater LayoutInflater实例，用于膨胀布局
   * @param parent 父ViewGroup，用于附加膨胀后的视图
   * @param attachToParent 是否将膨胀后的视图附加到父ViewGroup
   * @return DialogMemberInfoBinding实例
   */
  @NonNull
  public static DialogMemberInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater only borrows the parent for layout params. The
    // explicit addView below does the attaching before the root reaches bind.
    View root = inflater.inflate(R.layout.dialog_member_info, parent, false);
    // A true flag needs a non-null parent; otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 绑定已存在的布局视图到绑定类实例
   * 
   * @param rootView 根布局视图
   * @return DialogMemberInfoBinding实例
   */
  @NonNull
  public static DialogMemberInfoBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up, so the error path can report which view was missing.
    int id;
    // Each failed lookup breaks out of this block to the exception below. Because the order is
    // fixed, only the first missing id is named. For example, if tv_alive and tv_region were both
    // absent, the message would name tv_alive.
    missingId: {
      id = R.id.btn_edit_mine;
      TextView btnEditMine = ViewBindings.findChildViewById(rootView, id);
      if (btnEditMine == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      TextView btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.btn_wufu;
      TextView btnWufu = ViewBindings.findChildViewById(rootView, id);
      if (btnWufu == null) {
        break missingId;
      }

      id = R.id.divider_death;
      // Declared as a plain View, so any view type with this id passes this check.
      View dividerDeath = ViewBindings.findChildViewById(rootView, id);
      if (dividerDeath == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ll_death;
      LinearLayout llDeath = ViewBindings.findChildViewById(rootView, id);
      if (llDeath == null) {
        break missingId;
      }

      id = R.id.ll_intro_wrap;
      LinearLayout llIntroWrap = ViewBindings.findChildViewById(rootView, id);
      if (llIntroWrap == null) {
        break missingId;
      }

      id = R.id.ll_photos;
      LinearLayout llPhotos = ViewBindings.findChildViewById(rootView, id);
      if (llPhotos == null) {
        break missingId;
      }

      id = R.id.ll_photos_wrap;
      LinearLayout llPhotosWrap = ViewBindings.findChildViewById(rootView, id);
      if (llPhotosWrap == null) {
        break missingId;
      }

      id = R.id.tv_alive;
      TextView tvAlive = ViewBindings.findChildViewById(rootView, id);
      if (tvAlive == null) {
        break missingId;
      }

      id = R.id.tv_birth;
      TextView tvBirth = ViewBindings.findChildViewById(rootView, id);
      if (tvBirth == null) {
        break missingId;
      }

      id = R.id.tv_code;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tv_death;
      TextView tvDeath = ViewBindings.findChildViewById(rootView, id);
      if (tvDeath == null) {
        break missingId;
      }

      id = R.id.tv_generation_name;
      TextView tvGenerationName = ViewBindings.findChildViewById(rootView, id);
      if (tvGenerationName == null) {
        break missingId;
      }

      id = R.id.tv_intro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_region;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. Another root type throws
      // ClassCastException here, after all lookups passed.
      return new DialogMemberInfoBinding((LinearLayout) rootView, btnEditMine, btnVerify, btnWufu,
          dividerDeath, ivAvatar, llDeath, llIntroWrap, llPhotos, llPhotosWrap, tvAlive, tvBirth,
          tvCode, tvDeath, tvGenerationName, tvIntro, tvName, tvRegion);
    }
    // Converts the numeric id to its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means inflate and bind never return a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
