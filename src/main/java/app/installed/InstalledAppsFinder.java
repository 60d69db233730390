package app.installed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app counts as installed when some activity can handle its URI scheme; package names are never
 * read.
 */
public class InstalledAppsFinder {
  /**
   * Each row is {display name, URI scheme}; the display name is what gets returned.
   */
  private static final String[][] appSchemes = {
    {"微信", "weixin://"},
    {"支付宝", "alipay://"},
    {"淘宝", "taobao://"},
    {"QQ", "mqq://"},
    {"京东", "openapp.jdmobile://"},
    {"美团", "imeituan://"},
    {"哔哩哔哩", "bilibili://"},
    {"抖音", "snssdk1128://"},
    {"快手", "kwai://"},
    {"微博", "sinaweibo://"},
    {"饿了么", "eleme://"},
    {"滴滴出行", "diditaxi://"},
    {"拼多多", "pinduoduo://"},
    {"网易云音乐", "orpheus://"},
    {"腾讯视频", "tenvideo://"},
    {"爱奇艺", "iqiyi://"},
    {"今日头条", "snssdk143://"},
    {"京东到家", "daojia://"},
    {"小红书", "xiaohongshu://"},
    {"知乎", "zhihu://"},
    {"QQ音乐", "qqmusic://"},
    {"喜马拉雅", "himalaya://"},
    {"网易新闻", "newsapp://"},
    {"快递100", "kuaidi100://"},
    {"高德地图", "amapuri://"},
    {"百度地图", "baidumap://"},
    {"QQ浏览器", "qqbrowser://"},
    {"中国工商银行", "icbc://"},
    {"中国银行", "bank://"},
    {"中国农业银行", "abc://"},
    {"中国建设银行", "ccb://"},
    {"招商银行", "cmb://"},
    {"交通银行", "commbank://"},
    {"中信银行", "citic://"},
    {"光大银行", "cebbank://"},
    {"平安银行", "pab://"},
    {"浦发银行", "spdb://"},
    {"兴业银行", "cib://"},
    {"民生银行", "cmbc://"},
    {"邮政储蓄银行", "psbc://"},
    {"上海银行", "shbank://"},
    {"华夏银行", "hxb://"},
    {"北京银行", "bobank://"},
    {"宁波银行", "nbcb://"},
    {"微众银行", "webank://"},
    {"蚂蚁财富", "antfortune://"},
    {"京东金融", "jdmobile://"},
    {"百度网盘", "baiduyun://"},
    {"中国移动", "cmcc://"},
    {"中国联通", "unicom://"},
    {"中国电信", "telecom://"},
    {"携程旅行", "ctrip://"},
    {"去哪儿旅行", "qunar://"},
    {"途牛旅游", "tuniu://"},
    {"同程旅行", "ly://"},
    {"大众点评", "dianping://"},
    {"钉钉", "dingtalk://"},
    {"腾讯会议", "wxwork://"},
    {"盒马鲜生", "hema://"},
    {"华为钱包", "hwpay://"},
    {"QQ邮箱", "qqmail://"},
    {"WPS Office", "wps://"},
    {"携程金融", "ctripfinance://"},
    {"苏宁易购", "suning://"},
    {"美的", "midea://"},
    {"荣耀智慧生活", "honorlife://"},
    {"快手极速版", "kslite://"},
    {"腾讯新闻", "qqnews://"},
    {"网易严选", "yanxuan://"},
    {"网易考拉", "kaola://"}
  };

  public static List<Map<String, String>> getInstalledApps(Context context) {
    List<Map<String, String>> installedApps = new ArrayList<Map<String, String>>();
    // Results follow table order, and rows with no handler are skipped, so an empty list means no
    // scheme matched.
    for (String[] appScheme : appSchemes) {
      String appName = appScheme[0];
      // A scheme registered by several apps matches when any one of them is present.
      if (canHandleUri(context, appScheme[1])) {
        Map<String, String> appMap = new HashMap<String, String>();
        appMap.put("appName", appName);
        installedApps.add(appMap);
      }
    }
    return installedApps;
  }

  private static boolean canHandleUri(Context context, String uri) {
    PackageManager packageManager = context.getPackageManager();
    Intent installedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    // resolveActivity returns null when nothing handles the intent; on Android 11 and later it
    // only considers packages visible to this app.
    return installedIntent.resolveActivity(packageManager) != null;
  }
}
