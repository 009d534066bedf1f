package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.WildcardURLMatcher;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabLimitBehavior;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabPanePosition;

import java.util.List;

/**
 * Settings for the tab UI. All fields are final except sizePercentage, which can be changed after
 * construction.
 */
public class TabUIOptions {
  /**
   * Not final, so setSizePercentage can update it after construction.
   */
  private Integer sizePercentage;

  private final Integer minDriverSizePercentage;
  /**
   * Both lists are passed to URLVerifier. Empty lists on both sides allow every URL.
   */
  private final List<WildcardURLMatcher> allowedUrls;
  private final List<WildcardURLMatcher> disallowedUrls;
  private final TabPanePosition tabPanePosition;
  private final TabOrientation orientation;
  private final Integer tabLimit;

  /**
   * What happens when a new tab is created and the defined tabLimit would be exceeded
   *
   * <ul>
   *   <li>ERROR: new tabs over the tabLimit amount are not allowed and an error is raised.
   *   <li>REPLACE: an existing tab is replaced when a new tab is created over the tabLimit amount.
   * </ul>
   */
  private final TabLimitBehavior tabLimitBehavior;

  /**
   * <p>true = hides the tab pane UI if there is only one tab open
   *
   * <p>false = always has the tab pane UI active.
   */
  private final Boolean hideTabBarForSingleTab;

  /**
   * <p>true = The size of the tab pane can be changed via dragging by the tab pane panel
   *
   * <p>false = The size of the tab pane cannot be resized from the provided default start size
   */
  private final Boolean allowResize;

  private final ColorScheme colorScheme;

  /**
   * In this signature allowResize comes before hideTabBarForSingleTab, the reverse of the field
   * order. Swapping these two Boolean arguments still compiles.
   */
  public TabUIOptions(
      Integer sizePercentage,
      Integer minDriverSizePercentage,
      List<WildcardURLMatcher> allowedUrls,
      List<WildcardURLMatcher> disallowedUrls,
      TabPanePosition tabPanePosition,
      TabOrientation orientation,
      Integer tabLimit,
      TabLimitBehavior tabLimitBehavior,
      Boolean allowResize,
      Boolean hideTabBarForSingleTab,
      ColorScheme colorScheme) {
    this.sizePercentage = sizePercentage;
    this.minDriverSizePercentage = minDriverSizePercentage;
    this.allowedUrls = allowedUrls;
    this.disallowedUrls = disallowedUrls;
    this.tabPanePosition = tabPanePosition;
    this.orientation = orientation;
    this.tabLimit = tabLimit;
    this.hideTabBarForSingleTab = hideTabBarForSingleTab;
    this.allowResize = allowResize;
    this.tabLimitBehavior = tabLimitBehavior;
    this.colorScheme = colorScheme;
  }

  public Integer getSizePercentage() {
    return this.sizePercentage;
  }

  public Integer getMinDriverSizePercentage() {
    return this.minDriverSizePercentage;
  }

  public List<WildcardURLMatcher> getAllowedUrls() {
    return this.allowedUrls;
  }

  public List<WildcardURLMatcher> getDisallowedUrls() {
    return this.disallowedUrls;
  }

  public TabPanePosition getTabPanePosition() {
    return this.tabPanePosition;
  }

  public TabOrientation getOrientation() {
    return this.orientation;
  }

  public Integer getTabLimit() {
    return this.tabLimit;
  }

  public TabLimitBehavior getTabLimitBehavior() {
    return this.tabLimitBehavior;
  }

  /**
   * Boxed value, so it may be null. Unboxing a null here throws.
   */
  public Boolean isHideTabBarForSingleTab() {
    return this.hideTabBarForSingleTab;
  }

  public Boolean isAllowResize() {
    return allowResize;
  }

  /**
   * Kept as an alias that only delegates to isHideTabBarForSingleTab.
   */
  @Deprecated
  public Boolean getHideTabBarForSingleTab() {
    return isHideTabBarForSingleTab();
  }

  /**
   * Kept as an alias that only delegates to isAllowResize.
   */
  @Deprecated
  public Boolean getAllowResize() {
    return isAllowResize();
  }

  public ColorScheme getColorScheme() {
    return this.colorScheme;
  }

  public void setSizePercentage(Integer tabSizePercentage) {
    sizePercentage = tabSizePercentage;
  }
}
