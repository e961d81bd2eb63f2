package vn.lanlevia.configs;

/**
 * The tabs of the home screen and the version of the configuration they came from.
 */
public class BHomeTabInfo {
    public BHostPageInfo[] mSubTabs;
    public String mTabsVer = "0";

    public BHomeTabInfo(BHostPageInfo[] subTabs) {
        mSubTabs = subTabs;
    }
}
