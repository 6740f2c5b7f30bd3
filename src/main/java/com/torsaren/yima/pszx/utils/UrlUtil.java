/*
 * Lists the server endpoints. Every URL adds an appapi.php query to ROOT_URL, where c picks a
 * controller (Deliver or Map) and a picks the action. Most of them are compile-time constants
 * built by concatenation.
 */
package com.torsaren.yima.pszx.utils;

public class UrlUtil {
    public static final String ROOT_URL ="https://www.delivery.example";
        /**
         * The bare host without the scheme, for places that need only the domain rather than a
         * full URL.
         */
        public static final String ROOT ="www.delivery.example";
    // 用户登陆
    public static final String checkLogin = ROOT_URL + "/appapi.php?c=Deliver&a=Login";
    // 更新位置
    public static final String updataLoction=ROOT_URL + "/appapi.php?c=Deliver&a=location";
    // 坐标转换
    public static String locationChange() {
        // Builds a new string on each call, but the result is always the same URL as a constant
        // would give.
        return ROOT_URL + "/appapi.php?c=Map&a=baiduToGcj02";
    }
    // 获取配置
    public static final String getParamar = ROOT_URL + "/appapi.php?c=Deliver&a=config";
    // 抢单列表
    public static final String GrabActivity =  ROOT_URL + "/appapi.php?c=Deliver&a=new_deliver_list";
    // 抢单
    public static final String grabOrder = ROOT_URL + "/appapi.php?c=Deliver&a=grab";
    // 取货配送
    public static final String sendGoods = ROOT_URL + "/appapi.php?c=Deliver&a=send";
    // 首页订单
    public static final String getShouYeData = ROOT_URL + "/appapi.php?c=Deliver&a=new_index";
    // 获取等待接单
    public static final String getOrder = ROOT_URL + "/appapi.php?c=Deliver&a=new_pick_list";
    // 取货完成
    public static final String getGoods = ROOT_URL + "/appapi.php?c=Deliver&a=pick";
    // 送货中的订单
    public static final String sendIngOrder = ROOT_URL + "/appapi.php?c=Deliver&a=new_my_list";
    // 送货完成
    public static final String sendOrder = ROOT_URL + "/appapi.php?c=Deliver&a=new_send_list";
    // 确认送达
    public static final String sendGoodsCompleted=ROOT_URL + "/appapi.php?c=Deliver&a=complete";
    // 订单完成
    public static final String GoodsCompleted=ROOT_URL + "/appapi.php?c=Deliver&a=new_finish";
    // 首页统计接口
    public static final String getCountData=ROOT_URL + "/appapi.php?c=Deliver&a=new_tongji";
    // 删除订单
    public static final String deleteOrder=ROOT_URL + "/appapi.php?c=Deliver&a=new_del";
    // 订单详情
    public static final String OrderInfo=ROOT_URL + "/appapi.php?c=Deliver&a=new_detail";
    // 我的页面数据
    public static final String getWodeData=ROOT_URL + "/appapi.php?c=Deliver&a=new_info";
}
