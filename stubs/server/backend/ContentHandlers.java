/*
 * Stand-in backend: operator content (ads, skin, app version, banners, home texts, news,
 * activities, regions, banks, welfare rules), all read from seed.json. Plain JSON replies.
 */
package backend;

import static backend.Server.map;
import static backend.Server.ok;
import static backend.Server.okList;
import static backend.Server.page;

import java.util.List;
import java.util.Map;

class ContentHandlers {

    static void register(Server s) {
        final State st = s.st;
        s.on("index/getAdvertisementPage.do", false, r -> okList(st.seedList("advertisements")));
        s.on("index/getIndexUrlMessage.do", false, r -> ok(st.seedMap("indexUrlMessage")));
        s.on("index/getAppVersion.do", false, r -> ok(map("appVersion", st.seedMap("appVersion"))));
        s.on("index/getBannerPage.do", false, r -> okList(st.seedList("banners")));
        s.on("index/contentDetail.do", false, r -> ok(st.seedMap("contentDetail")));
        s.on("index/activityHint.do", false, r -> ok(st.seedMap("activityHint")));
        s.on("index/getFuLiRole.do", false, r -> ok(st.seedMap("fuLiRole")));
        s.on("index/region.do", false, r -> ok(map("provinces", st.seedValue("regions"))));
        // News list, newest first: newsID, newsTitle, createTime.
        s.on("index/getRtkNews.do", false, r -> okList(page(st.seedList("news"), r.i("pageNo", 1), r.i("size", 20))));
        // Activities: img, title, subTitle, url, startTime, state ("0" running), share fields.
        s.on("index/getActivities.do", false, r -> okList(page(st.seedList("activities"), r.i("pageNo", 1), r.i("size", 20))));
        // Banks that take cards, with limits. With bankName (RechargeActivity) dataList is that
        // bank's limits object; without it, the list of banks.
        s.on("index/bankCardList.do", false, r -> {
            List<Map<String, Object>> banks = st.seedList("banks");
            if (r.s("bankName").isEmpty()) {
                return okList(banks);
            }
            for (Map<String, Object> b : banks) {
                if (b.get("bankName").equals(r.s("bankName"))) {
                    return ok(map("dataList", b));
                }
            }
            throw Server.fail("暂不支持该银行");
        });
    }
}
