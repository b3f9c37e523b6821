/*
 * Builds and sends every client request to the server API as static calls, and offers helpers that
 * unpack the raw reply. Each method gathers its arguments into a RequestParams, either as
 * key-value pairs or as one JSON string body. It hands that body, the ServiceName constant's text
 * and the caller's HttpResultCallback to the shared AdvancedHttpHelper instance, and results
 * arrive only through that callback. Calls made after sign-in read the user id and session id from
 * App at call time, so they depend on those values having been stored first. The closing helpers
 * read a reply shaped as a two-element String array holding a code and JSON text.
 */
package com.evralix.familysafe.bislogic;

import android.content.Context;
import android.text.TextUtils;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.network.AdvancedHttpHelper;
import com.evralix.familysafe.network.RequestParams;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.MD5Encryption;
import com.evralix.familysafe.utils.SystemHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request methods for the server API, named by ServiceName.
 */
public class FSService {
    // service name
    public enum ServiceName {
        /**
         * Each constant's toString() is its exact declared name and is sent as the service name,
         * and in JSON bodies also as the api field. Renaming or re-casing a constant, including
         * the lowercase getaddress, therefore changes what the server receives.
         */
        getaddress,
        AddAccurateAddress,
        AddGroup,
        AddGroupFriend,
        AgreeFriendRequest,
        AutoRegister,
        AddFence,
        ChangePassword,
        CheckIn,
        CheckInLocation,
        CheckRegisteredUsers,
        CloseGather,
        CoordinateConvert,
        DeleteGroup,
        DeleteGroupFriend,
        DeleteFence,
        GetFences,
        GeocodeReverse,
        Geolocation,
        GetCaptcha,
        GetGathers,
        GetGathersBySender,
        GetGroupFriend,
        GetGroupFriends,
        GetGroupLocations,
        GetHistoricalMessages,
        GetDataImage,
        GetPassword,
        GetUser,
        GetUserGroups,
        GetUserLocation,
        GetUserLocations,
        GetUserLocationsByPeriod,
        GetUserLocationsByTime,
        GetUserSetting,
        GetVersion,
        GetDataAlertAudio,
        GetStepData,
        Logon,
        Logoff,
        LogonShare,
        ModifyGroup,
        ModifyGroupFriend,
        ModifyUserProfile,
        MoveGroupFriend,
        ModifyFence,
        ModifyFenceStatus,
        ModifyUserSettings,
        ModifyUserIsVolunteer,
        ModifyUserSosHelp,
        SendAlertHelp,
        PlaceSearch,
        Polling,
        RefuseFriendRequest,
        Register,
        RemovePortrait,
        RequestFriend,
        RequestFuncFriend,
        SendEmailCode,
        SendAlertToGroup,
        SendAlertResponse,
        SendCommand,
        SendEmail,
        SendGather,
        SendMessageToGroup,
        SendMessageToUser,
        SendMessageResponse,
        SendMobileCode,
        SendRequestToUser,
        SendResponseToUser,
        SendInviteEmail,
        UpdateLocation,
        UploadPortrait,
        UploadAlertAudio,
        ValidateEmail,
        ValidateImageCode,
        ValidateMobile,
        ValidateUser
    }

    public static final String AUTH_LOGIN_BY_WEIBO = "1"; // Third auth,weibo
    public static final String AUTH_LOGIN_BY_QZONE = "2"; // third auth,qzone

    //Get server address
    public static void getServerAddress(Context mContext, HttpResultCallback httpHandler) {
        // Runs before any session exists, so no uid or ssid is sent. The device number from
        // SystemHelper.getDNO goes out as mc, with vid left empty and the ver and mt values fixed.
        String dno = SystemHelper.getDNO(mContext);
        RequestParams parameters = new RequestParams();
        parameters.put("ver", "1");
        parameters.put("mt", "1");
        parameters.put("vid", "");
        parameters.put("mc", dno);
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.getaddress.toString(), parameters, httpHandler);
    }

    public static void autoRegister(Context mContext, String id,
                                    HttpResultCallback httpHandler) {
        // Registers by the caller-supplied id sent as dno rather than by a username. The request
        // is tagged with the Android platform id, the filtered system language and, when one
        // exists, the push client id from Configuration; no session fields are sent.
        String language = SystemHelper.filterSystemLanguage();
        String clientId = Configuration.getGeTuiClientId();
        RequestParams parameters = new RequestParams();
        parameters.put("dno", id);
        parameters.put("pid", String.valueOf(FSConst.PlatformType_Android));
        //appid-0
        parameters.put("appid", "0");
        parameters.put("lang", language);
        //getui client id
        if (!TextUtils.isEmpty(clientId))
            parameters.put("tkn", clientId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.AutoRegister.toString(), parameters, httpHandler);
    }


    //获取验证码图片
    public static void getCaptcha(Context mContext, String userName,
                                  HttpResultCallback httpHandler) {
        // Sends only the username, under n, and carries no session fields; the reply comes only
        // through httpHandler.
        RequestParams parameters = new RequestParams();
        parameters.put("n", userName);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetCaptcha.toString(), parameters, httpHandler);

    }

    //校验验证码
    public static void validateImageCode(Context mContext, String userName, String verifyCode, HttpResultCallback httpHandler) {
        // The same userName is sent under both u and m, alongside the entered code under c.
        RequestParams parameters = new RequestParams();
        parameters.put("u", userName);
        parameters.put("m", userName);
        parameters.put("c", verifyCode);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ValidateImageCode.toString(), parameters, httpHandler);

    }

    //校验手机验证码
    public static void validateMobile(Context mContext, String userName, String vCode,
                                      HttpResultCallback httpHandler) {
        // Sends the username and the received code; like the other pre-login checks it carries no
        // uid or ssid.
        RequestParams parameters = new RequestParams();
        parameters.put("u", userName);
        parameters.put("c", vCode);
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.ValidateMobile.toString(), parameters, httpHandler);

    }

    //忘记密码
    public static void getPassword(Context mContext, String userName, HttpResultCallback httpHandler) {
        // Only the username is sent, with no session or device fields.
        RequestParams parameters = new RequestParams();
        parameters.put("u", userName);
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.GetPassword.toString(), parameters, httpHandler);
    }

    //登录
    public static void logon(Context mContext, String userName, String password,
                             HttpResultCallback httpHandler) {
        // Gathers language, push id and app version up front, so the server receives them, plus
        // the time zone under tz, together with the credentials.
        String language = SystemHelper.filterSystemLanguage();
        String clientId = Configuration.getGeTuiClientId();
        String versionName = CommonUtils.getVersionName(mContext);
        String pwd;
        // A password of exactly 32 characters is taken as an already computed MD5 hex digest and
        // sent unchanged; any other length is hashed here. For example, a stored 32-character
        // digest is resent as is, while "secret" is sent as its digest. A plaintext password that
        // is itself 32 characters long is also sent unhashed.
        if (password.length() == 32)
            pwd = password;
        else
            pwd = MD5Encryption.getMD5(password);
        RequestParams parameters = new RequestParams();
        parameters.put("u", userName);
        parameters.put("p", pwd);
        parameters.put("pid", String.valueOf(FSConst.PlatformType_Android));
        parameters.put("lang", language);
        parameters.put("ver", versionName);
        parameters.put("tz", DateUtil.getCurrentTimeZone());
        if (!TextUtils.isEmpty(clientId))
            parameters.put("tkn", clientId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.Logon.toString(), parameters, httpHandler);
    }

    //第三方用户登录
    public static void logonByThirdAuth(Context mContext, String oid,
                                        String platformId, HttpResultCallback httpHandler) {
        // Signs in with an external account: oid carries the account id and platformId is sent as
        // sid. It sends the same platform, language, version, time zone and optional push id
        // fields as logon, but no password.
        String language = SystemHelper.filterSystemLanguage();
        String clientId = Configuration.getGeTuiClientId();
        String versionName = CommonUtils.getVersionName(mContext);
        RequestParams parameters = new RequestParams();
        parameters.put("oid", oid);
        parameters.put("sid", platformId);
        parameters.put("pid", String.valueOf(FSConst.PlatformType_Android));
        parameters.put("lang", language);
        parameters.put("ver", versionName);
        parameters.put("tz", DateUtil.getCurrentTimeZone());
        if (!TextUtils.isEmpty(clientId))
            parameters.put("tkn", clientId);

        // Goes to the LogonShare service rather than Logon.
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.LogonShare.toString(), parameters,
                httpHandler);
    }

    //check user registered
    public static void CheckRegisteredUsers(Context mContext, String mes,
                                            HttpResultCallback httpHandler) {
        // mes is passed through untouched, and the current uid and ssid are attached because this
        // check is made by a signed-in user.
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("mes", mes);
        parameters.put("ssid", App.getSessionId());
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.CheckRegisteredUsers.toString(), parameters, httpHandler);
    }


    public static void validateUser(Context mContext, String userName, String validateCode,
                                    HttpResultCallback httpHandler) {

        // Confirms a user with a code before a session exists. Like register, it sends platform,
        // language and the optional push id instead of uid and ssid.
        String clientId = Configuration.getGeTuiClientId();
        RequestParams parameters = new RequestParams();
        parameters.put("u", userName);
        parameters.put("c", validateCode);
        parameters.put("pid", String.valueOf(FSConst.PlatformType_Android));
        parameters.put("lang",SystemHelper.filterSystemLanguage());
        if (!TextUtils.isEmpty(clientId))
            parameters.put("tkn", clientId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ValidateUser.toString(), parameters, httpHandler);
    }

    //注册用户
    public static void register(Context mContext, String userName, String password,
                                HttpResultCallback httpHandler) {
        String language = SystemHelper.filterSystemLanguage();
        String clientId = Configuration.getGeTuiClientId();
        RequestParams parameters = new RequestParams();
        parameters.put("u", userName);
        // Unlike logon and logoff, the password is always hashed here, so callers must pass
        // plaintext; a 32-character digest passed in would be hashed a second time.
        parameters.put("p", MD5Encryption.getMD5(password));
        parameters.put("pid", String.valueOf(FSConst.PlatformType_Android));
        parameters.put("lang", language);
        parameters.put("tz", DateUtil.getCurrentTimeZone());
        if (!TextUtils.isEmpty(clientId))
            parameters.put("tkn", clientId);
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.Register.toString(), parameters, httpHandler);
    }

    public static void logoff(Context mContext, HttpResultCallback httpHandler) {
        // Reads the stored user at call time. When none is stored, p stays null and ssid and u are
        // left out, so only uid is always set.
        FSUser user = App.getCurrentUser();
        String configPassword = user != null ? user.getPassword() : null;
        // Applies the same 32-character rule as logon: a stored digest is sent as is, any other
        // non-empty password is hashed first, and an empty or null one is left alone.
        if (!TextUtils.isEmpty(configPassword) && configPassword.length() != 32)
            configPassword = MD5Encryption.getMD5(configPassword);
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        if (user != null) {
            // The session id here comes from the user object rather than from App.getSessionId(),
            // unlike the other signed-in calls.
            parameters.put("ssid", user.getSessionId());
            parameters.put("u", user.getUserName());
        }
        parameters.put("p", configPassword);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.Logoff.toString(), parameters, httpHandler);
    }

    public static void modifyFenceStatus(Context mContext, String fenceId,
                                         int fenceStatus, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", fenceId);
        // fenceStatus is sent as its decimal text, so 1 becomes "1"; no range check is made here.
        parameters.put("sts", String.valueOf(fenceStatus));
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ModifyFenceStatus.toString(), parameters, httpHandler);
    }

    public static void deleteFence(Context mContext, String fenceId,
                                   HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // The fence is identified only by fid, alongside the session pair.
        parameters.put("fid", fenceId);
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.DeleteFence.toString(), parameters, httpHandler);
    }

    public static void polling(Context mContext, HttpResultCallback httpHandler) {
        // Carries only the session pair, so it can be repeated often; whatever the server returns
        // comes back through httpHandler.
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.Polling.toString(),
                parameters, httpHandler);
    }

    public static void addFence(Context mContext, FSFence fence,
                                HttpResultCallback httpHandler) {
        // A null fence sends nothing and never calls httpHandler, so callers waiting on the
        // callback must handle that case themselves.
        if (fence != null) {
            // The JSON body replaces key-value parameters, so it repeats the service name under
            // api and carries the session pair itself.
            JSONObject childJsonObject = new JSONObject();
            try {
                childJsonObject.put("api", ServiceName.AddFence.toString());
                childJsonObject.put("uid", App.getCurrentUserId());
                childJsonObject.put("ssid", App.getSessionId());
                // fid here is the fence's friend id, whereas modifyFence puts the fence's own id
                // under the same key.
                childJsonObject.put("fid", fence.getFriendId());
                String name = fence.getName();
                // name is left out entirely rather than sent empty when it is blank.
                if (!TextUtils.isEmpty(name))
                    childJsonObject.put("name", name);
                int mid = fence.getMapTypeId();
                // map type: 0 or 1
                if (mid == 0 ||
                        mid == 1)
                    childJsonObject.put("mid", mid);
                // Coordinates, radius, fence number and direction are all sent as text; for
                // example, a radius of 200 becomes "200".
                childJsonObject.put("lat", String.valueOf(fence.getLat()));
                childJsonObject.put("lng", String.valueOf(fence.getLng()));
                childJsonObject.put("rad", String.valueOf(fence.getRadius()));
                childJsonObject.put("add", fence.getAddress());
                childJsonObject.put("fno", String.valueOf(fence.getFenceNo()));
                // The boolean status is mapped to "1" for true and "0" for false.
                childJsonObject.put("sts", String.valueOf(fence.getStatus() ? 1 : 0));
                childJsonObject.put("d", String.valueOf(fence.getDirection()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams parameters = new RequestParams();

            // The object is wrapped in square brackets, so the body is a one-element JSON array.
            // The getBytes and new String round trip uses the platform default charset in both
            // directions.
            parameters.put("[" + new String(childJsonObject.toString().getBytes()) + "]");

            AdvancedHttpHelper.getInstance().request(mContext, ServiceName.AddFence.toString(), parameters, httpHandler);
        }
    }

    public static void modifyFence(Context mContext, FSFence fence,
                                   HttpResultCallback httpHandler) {
        // Uses the same body layout as addFence, except that fid carries the fence id; a null
        // fence likewise sends nothing.
        if (fence != null) {
            JSONObject childJsonObject = new JSONObject();
            try {
                childJsonObject.put("api", ServiceName.ModifyFence.toString());
                childJsonObject.put("uid", App.getCurrentUserId());
                childJsonObject.put("ssid", App.getSessionId());
                childJsonObject.put("fid", fence.getFenceId());
                String name = fence.getName();
                if (!TextUtils.isEmpty(name))
                    childJsonObject.put("name", name);
                int mid = fence.getMapTypeId();
                // map type: 0 or 1
                if (mid == 0 ||
                        mid == 1)
                    childJsonObject.put("mid", mid);
                childJsonObject.put("lat", String.valueOf(fence.getLat()));
                childJsonObject.put("lng", String.valueOf(fence.getLng()));
                childJsonObject.put("rad", String.valueOf(fence.getRadius()));
                childJsonObject.put("add", fence.getAddress());
                childJsonObject.put("fno", String.valueOf(fence.getFenceNo()));
                childJsonObject.put("sts", String.valueOf(fence.getStatus() ? 1 : 0));
                childJsonObject.put("d", String.valueOf(fence.getDirection()));//direction
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams parameters = new RequestParams();
            // Sent as a one-element JSON array, as in addFence.
            parameters.put("[" + new String(childJsonObject.toString().getBytes()) + "]");
            AdvancedHttpHelper.getInstance().request(mContext,
                    ServiceName.ModifyFence.toString(), parameters, httpHandler);
        }
    }

    public static void getFences(Context mContext, String friendUserId,
                                 HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // Lists the fences belonging to the user given as fid.
        parameters.put("fid", friendUserId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetFences.toString(), parameters, httpHandler);
    }

    public static void getGroupLocations(Context mContext, String groupId,
                                         HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // gid selects the group whose members' locations are requested.
        parameters.put("gid", groupId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetGroupLocations.toString(), parameters, httpHandler);
    }

    public static void modifyUserSettings(Context mContext, String clientId,
                                          HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // The given clientId is sent under tkn, the same key the sign-in calls fill from
        // Configuration.
        parameters.put("tkn", clientId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ModifyUserSettings.toString(), parameters, httpHandler);
    }

    public static void sendMessageResponse(Context mContext,
                                           List<FSMessage> messageList, HttpResultCallback httpHandler) {
        // A null or empty list returns before any request is made, so httpHandler is never called.
        if (messageList == null || messageList.isEmpty())
            return;
        JSONArray mJsonArray = new JSONArray();
        try {
            // Only the first element carries api, uid, ssid and the first message id; later
            // elements hold mid alone. For three messages a, b and c, the body is
            // [{api,uid,ssid,mid:a},{mid:b},{mid:c}].
            JSONObject cJsonObject = new JSONObject();
            cJsonObject.put("api",
                    ServiceName.SendMessageResponse.toString());
            cJsonObject.put("uid", App.getCurrentUserId());
            cJsonObject.put("ssid", App.getSessionId());
            cJsonObject.put("mid", messageList.get(0).getMessageId());
            mJsonArray.put(cJsonObject);
            for (int i = 1; i < messageList.size(); i++) {
                JSONObject cJsonObject2 = new JSONObject();
                cJsonObject2.put("mid", messageList.get(i).getMessageId());
                mJsonArray.put(cJsonObject2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        // The array text is the whole body, and no key-value pairs are added.
        parameters.put(mJsonArray.toString());

        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.SendMessageResponse.toString(), parameters,
                httpHandler);
    }

    //only one
    public static void sendMessageResponse(Context mContext,
                                           FSMessage message, HttpResultCallback httpHandler) {
        // Acknowledges one message with plain key-value pairs instead of a JSON array. A null
        // message throws NullPointerException before any request is sent.
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("mid", message.getMessageId());
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.SendMessageResponse.toString(), parameters,
                httpHandler);
    }

    public static void getUserLocation(Context mContext, String friendUserId,
                                       HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // Requests the location of the user given as fid.
        parameters.put("fid", friendUserId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetUserLocation.toString(), parameters,
                httpHandler);
    }

    public static void getUser(Context mContext, String friendId,
                               HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // Fetches the profile of the user given as fid.
        parameters.put("fid", friendId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetUser.toString(), parameters, httpHandler);
    }

    public static void requestFuncFriend(Context mContext, String mFriendName,
                                       HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // The friend name goes under n; unlike requestFriend, there is no group or c field.
        parameters.put("n", mFriendName);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.RequestFuncFriend.toString(), parameters,
                httpHandler);
    }

    public static void requestFriend(Context mContext, String groupId,
                                     String friendName, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // c is always sent empty and gid only when groupId is non-empty, while the name goes under
        // ns rather than n.
        parameters.put("c", "");
        if (!TextUtils.isEmpty(groupId))
            parameters.put("gid", groupId);
        parameters.put("ns", friendName);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.RequestFriend.toString(), parameters,
                httpHandler);
    }

    public static void getGroupFriends(Context mContext, String fid,
                                       String groupId, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // friend id takes precedence over group id
        if (!TextUtils.isEmpty(fid))
            parameters.put("fid", fid);
        else if (!TextUtils.isEmpty(groupId))
            parameters.put("gid", groupId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetGroupFriends.toString(), parameters, httpHandler);
    }

    public static void modifyUserIsVolunteer(Context mContext,
                                             String fid, boolean isVolunteer, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", fid);
        // The flag for user fid is sent as "1" or "0" under val.
        parameters.put("val", isVolunteer ? "1" : "0");
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ModifyUserIsVolunteer.toString(), parameters,
                httpHandler);
    }

    public static void ModifyUserSosHelp(Context mContext, String fid,
                                         boolean alertNearby, HttpResultCallback httpHandler) {
        // Has the same shape as modifyUserIsVolunteer and differs only in the service name:
        // alertNearby becomes "1" or "0" in val.
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", fid);
        parameters.put("val", alertNearby ? "1" : "0");
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ModifyUserSosHelp.toString(), parameters,
                httpHandler);
    }

    public static void agreeFriendRequest(Context mContext,
                                          String friendId, String msgId, String groupId,
                                          String friendlyName, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", friendId);
        // mid ties the answer to the original request message.
        parameters.put("mid", msgId);
        // A null or empty groupId or friendlyName becomes an empty string, so gid and n are always
        // present.
        parameters.put("gid", TextUtils.isEmpty(groupId) ? ""
                : groupId);
        parameters.put("n", TextUtils.isEmpty(friendlyName) ? ""
                : friendlyName);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.AgreeFriendRequest.toString(), parameters,
                httpHandler);
    }

    public static void refuseFriendRequest(Context mContext,
                                           String friendId, String msgId, HttpResultCallback httpHandler) {
        // Needs both the requester id and the request message id, like agreeFriendRequest but
        // without a group or name.
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", friendId);
        parameters.put("mid", msgId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.RefuseFriendRequest.toString(), parameters,
                httpHandler);
    }

    public static void sendAlertHelp(Context mContext, String mid,
                                     HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // The message id goes under mid together with the session pair.
        parameters.put("mid", mid);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.SendAlertHelp.toString(), parameters,
                httpHandler);
    }

    public static void deleteGroupFriend(Context mContext,
                                         String groupFriendId, String groupId,
                                         HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // The group friend is identified by gfid alone.
        parameters.put("gfid", groupFriendId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.DeleteGroupFriend.toString(), parameters,
                httpHandler);
    }

    public static void modifyGroupFriend(Context mContext,
                                         String groupFriendId, String friendlyName, int rightMask,
                                         String groupId, HttpResultCallback httpHandler) {
        // Unlike the fence calls, this JSON object is sent bare, not wrapped in square brackets.
        JSONObject params = new JSONObject();
        try {
            params.put("api", ServiceName.ModifyGroupFriend.toString());
            params.put("uid", App.getCurrentUserId());
            params.put("ssid", App.getSessionId());
            params.put("gfid", groupFriendId);
            // A null friendlyName drops the n key, because JSONObject.put with a null value
            // removes the entry.
            params.put("n", friendlyName);
            // rightMask is sent as decimal text; for example, 5 becomes "5".
            params.put("r", String.valueOf(rightMask));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        parameters.put(new String(params.toString().getBytes()));

        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ModifyGroupFriend.toString(), parameters,
                httpHandler);
    }

    public static void sendRequestToUser(Context mContext, String friendId,
                                         HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", friendId);
        // idc is always sent empty.
        parameters.put("idc", "");
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.SendRequestToUser.toString(), parameters,
                httpHandler);
    }

    public static void getUserSetting(Context mContext,
                                      String friendUserId, String key, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", friendUserId);
        // k names the setting to read for fid and is passed through unchanged.
        parameters.put("k", key);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetUserSetting.toString(), parameters,
                httpHandler);
    }
   
    public static void modifyUserProfile(Context mContext,
                                         boolean isCurrentUser, FSUser user, HttpResultCallback httpHandler) {
        // A null user sends nothing and never calls httpHandler.
        if (user == null)
            return;
        // Blank contact fields become empty strings so that e, m, q and msn stay in the JSON; a
        // null value passed to JSONObject.put would remove the key instead.
        String emailString = user.getEmail();
        if (TextUtils.isEmpty(emailString))
            emailString = "";
        String mobileString = user.getMobile();
        if (TextUtils.isEmpty(mobileString))
            mobileString = "";
        String QQString = user.getQQ();
        if (TextUtils.isEmpty(QQString))
            QQString = "";
        String MSNString = user.getMSN();
        if (TextUtils.isEmpty(MSNString))
            MSNString = "";
        JSONObject params = new JSONObject();
        try {
            params.put("api", ServiceName.ModifyUserProfile.toString());
            params.put("uid", App.getCurrentUserId());
            // When editing the signed-in user, fid is the current id from App rather than
            // user.getUserId(), so a user object without an id still targets that account.
            if (!isCurrentUser)
                params.put("fid", user.getUserId());
            else
                params.put("fid", App.getCurrentUserId());
            params.put("ssid", App.getSessionId());
            params.put("e", emailString);
            params.put("m", mobileString);
            params.put("n", user.getNickName());
            // The birthday is formatted with DateUtil.dateToStringFull, and the gender number is
            // sent as text, so 1 becomes "1".
            params.put("b", DateUtil.dateToStringFull(user.getBirthday()));
            params.put("g", String.valueOf(user.getGender()));
            params.put("pid", user.getPortraitId());
            params.put("q", QQString);
            params.put("msn", MSNString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        // Wrapped as a one-element JSON array, like the fence calls.
        parameters.put("[" + new String(params.toString().getBytes()) + "]");
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.ModifyUserProfile.toString(), parameters, httpHandler);
    }

    public static void uploadPortrait(Context mContext,
                                      String queryString, byte[] inputBuffer, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        try {
            // The content encoding is set to ISO-8859-1, the same charset used to build the body
            // string on the next line. ISO-8859-1 maps every byte value from 0 to 255 to exactly
            // one char and back, so byte 0xFF becomes char U+00FF and returns as 0xFF, and the
            // binary image survives the string step. Java guarantees ISO-8859-1, so the catch
            // below is not expected to run.
            parameters.setContentEncoding("ISO-8859-1");
            parameters.put(new String(inputBuffer, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // queryString is passed to the helper as a separate argument, because the body holds only
        // the image bytes.
        AdvancedHttpHelper.getInstance().request(mContext, queryString, ServiceName.UploadPortrait.toString(), parameters, httpHandler);
    }

    public static void removePortrait(Context mContext, String portraitId,
                                      HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // iid names the portrait image to remove.
        parameters.put("iid", portraitId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.RemovePortrait.toString(), parameters,
                httpHandler);
    }

    public static void changePassword(Context mContext, String oldPwd,
                                      String newPwd, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        // Both passwords are sent exactly as given, with no MD5 step here, unlike logon and
        // register.
        parameters.put("op", oldPwd);
        parameters.put("np", newPwd);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ChangePassword.toString(), parameters,
                httpHandler);
    }

    public static void SendCommand(Context mContext, String fid,
                                   String content, HttpResultCallback httpHandler) {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("api", ServiceName.SendCommand.toString());
            mJsonObject.put("uid", App.getCurrentUserId());
            mJsonObject.put("ssid", App.getSessionId());
            mJsonObject.put("fid", fid);
            // The command content goes inside a JSON object that is sent as a one-element array;
            // here toString() is used directly, without the getBytes round trip.
            mJsonObject.put("c", content);//指令内容
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        parameters.put("[" + mJsonObject.toString() + "]");
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.SendCommand.toString(), parameters, httpHandler);
    }

    public static void getUserLocations(Context mContext,
                                        String friendUserId, Date fromTime, Date toTime, HttpResultCallback httpHandler) {

        RequestParams parameters = new RequestParams();
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", friendUserId);
        // The time range is sent as f and t, each formatted by DateUtil.dateTimeToString; no order
        // between fromTime and toTime is checked here.
        parameters.put("f",
                DateUtil.dateTimeToString(fromTime));
        parameters.put("t",
                DateUtil.dateTimeToString(toTime));
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetUserLocations.toString(), parameters,
                httpHandler);
    }

    public static void sendEmail(Context mContext, String receiver,
                                 String emailTitle, String emailContent, int isHtml,
                                 HttpResultCallback httpHandler) {
        JSONObject childJsonObject = new JSONObject();
        try {
            childJsonObject.put("api", ServiceName.SendEmail.toString());
            childJsonObject.put("uid", App.getCurrentUserId());
            childJsonObject.put("ssid", App.getSessionId());
            childJsonObject.put("to", receiver);
            childJsonObject.put("t", emailTitle);
            // The current user's name is appended directly to emailContent. If no current user is
            // stored, the resulting exception is caught and the body is sent without c and h.
            childJsonObject.put("c", emailContent + App.getCurrentUser().getUserName());
            // isHtml is sent as text under h, so 1 becomes "1".
            childJsonObject.put("h", String.valueOf(isHtml));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        parameters.put("[" + childJsonObject.toString() + "]");
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.SendEmail.toString(), parameters, httpHandler);
    }

    /**
     * Get step data
     */
    public static void getStepData(Context mContext,
                                   String friendUserId, Date fromTime, int n, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        // Uses the key-value form but still includes api. The start is formatted by
        // dateToStringFull, n is sent as text and z carries the current time zone.
        parameters.put("api", ServiceName.GetStepData.toString());
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("fid", friendUserId);
        parameters.put("f",
                DateUtil.dateToStringFull(fromTime));
        parameters.put("n", String.valueOf(n));
        parameters.put("z", DateUtil.getCurrentTimeZone());
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.GetStepData.toString(), parameters,
                httpHandler);
    }

    /**
     * get user groups
     */
    public static void getUserGroups(Context mContext, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        // Carries only the session pair; the groups of the signed-in user come back through
        // httpHandler.
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetUserGroups.toString(), parameters,
                httpHandler);
    }

    public static void geocodeReverse(Context mContext, double latitude, double longitude,
                                      HttpResultCallback httpHandler) {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("api",
                    ServiceName.GeocodeReverse.toString());
            mJsonObject.put("uid", App.getCurrentUserId());
            mJsonObject.put("ssid", App.getSessionId());
            // Coordinates are scaled by one million and truncated toward zero to int, so
            // 39.9087654 becomes 39908765 and -116.3975 becomes -116397500. Any valid latitude or
            // longitude stays within int range, since 180,000,000 is below 2,147,483,647.
            mJsonObject.put("lat6", String.valueOf((int) (latitude * 1E6)));
            mJsonObject.put("lng6", String.valueOf((int) (longitude * 1E6)));
            // mid marks the coordinates as WGS84. The language here comes from getSystemLanguage
            // rather than the filtered value that the sign-in calls send.
            mJsonObject.put("mid", String.valueOf(FSConst.MapType_WGS84));
            mJsonObject.put("lang", SystemHelper.getSystemLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        parameters.put("[" + mJsonObject.toString() + "]");
        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.GeocodeReverse.toString(), parameters, httpHandler);
    }

    /**
     * get current client version
     */
    public static void GetVersion(Context mContext, HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        // Needs no session, only the platform id and appid "0", so it can run before sign-in.
        parameters.put("pid", String.valueOf(FSConst.PlatformType_Android));
        parameters.put("appid", "0");
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetVersion.toString(), parameters,
                httpHandler);
    }

    public static void UploadAlertAudio(Context mContext, String queryString,
                                        HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        try {
            parameters.setContentEncoding("ISO-8859-1");
            // The audio bytes come from CommonUtils.convertMp3ToBytes() rather than from an
            // argument. They go through the same byte-preserving ISO-8859-1 conversion as in
            // uploadPortrait, and queryString is again passed separately.
            parameters.put(new String(CommonUtils.convertMp3ToBytes(), "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        AdvancedHttpHelper.getInstance().request(mContext, queryString, ServiceName.UploadAlertAudio.toString(), parameters, httpHandler);
    }

    public static void SendAlertToGroup(Context mContext, String sosGroupId, String content,
                                        MyLocation location, int isSendEmail, HttpResultCallback httpHandler) {
        // A null location sends no alert and never calls httpHandler.
        if (location == null)
            return;
        JSONObject params = new JSONObject();
        try {
            params.put("api", ServiceName.SendAlertToGroup.toString());
            params.put("uid", App.getCurrentUserId());
            params.put("ssid", App.getSessionId());
            params.put("gid", sosGroupId);
            // Empty or null content falls back to the localized string resource, so idc is never
            // blank.
            params.put("idc", TextUtils.isEmpty(content) ? mContext.getString(R.string.text_sendalertmessage_sending_IdOrContent) : content);
            params.put("e", String.valueOf(isSendEmail));
            // The original latitude and longitude are sent, with mid taken from the location's
            // geotype.
            params.put("lat", String.valueOf(location.getOriginalLatitude()));
            params.put("lng", String.valueOf(location.getOriginalLongitude()));
            params.put("mid", String.valueOf(location.getGeotype()));
            // Accuracy is truncated to whole units, so 12.8 is sent as "12".
            params.put("a", String.valueOf((int) location.getAccuracy()));
            params.put("add", location.getAddress());
            // coordinate system: 2 for Baidu provider, otherwise 1
            if (location.getProvider().equalsIgnoreCase("Baidu.My"))
                params.put("csid", String.valueOf(FSConst.CheckInSource_BaiduSDK));
            else
                params.put("csid", String.valueOf(FSConst.CheckInSource_GoogleSDK));

        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        // Sent as a bare JSON object, not an array.
        parameters.put(new String(params.toString().getBytes()));

        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.SendAlertToGroup.toString(), parameters, httpHandler);
    }


    /**
     * Get AlertAudio
     */
    public static void GetAlertAudio(Context mContext, String audioId,
                                     HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        // Both the service and the api field use GetDataAlertAudio, and aid identifies the stored
        // audio to fetch.
        parameters.put("api", ServiceName.GetDataAlertAudio.toString());
        parameters.put("uid", App.getCurrentUserId());
        parameters.put("ssid", App.getSessionId());
        parameters.put("aid", audioId);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.GetDataAlertAudio.toString(), parameters,
                httpHandler);
    }

    public static void addAccurateAddress(Context mContext, String lid,
                                          String buildingAddr, String floor, String roomNumber, int check, HttpResultCallback httpHandler) {
        JSONObject params = new JSONObject();
        try {
            params.put("api", ServiceName.AddAccurateAddress.toString());
            params.put("uid", App.getCurrentUserId());
            params.put("ssid", App.getSessionId());
            params.put("lid", lid);
            // Building, floor and room go under addrb, addrf and addrn for the location lid.
            params.put("addrb", buildingAddr);//building
            params.put("addrf", floor);
            params.put("addrn", roomNumber);
            // check goes in as a JSON number rather than text, unlike the other numeric fields in
            // this class, so 1 is sent as 1, not "1".
            params.put("chk", check);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        parameters.put(new String(params.toString().getBytes()));

        AdvancedHttpHelper.getInstance().request(mContext, ServiceName.AddAccurateAddress.toString(), parameters, httpHandler);
    }

    /**
     * Send Response To User
     */
    public static void SendResponseToUser(Context cxt, FSMessage message,
                                          MyLocation location, HttpResultCallback httpHandler) {
        // A null location sends nothing. Otherwise fid is the sender of the message being
        // answered.
        if (location == null)
            return;
        JSONObject params = new JSONObject();
        try {
            params.put("api", ServiceName.SendResponseToUser.toString());
            params.put("uid", App.getCurrentUserId());
            params.put("ssid", App.getSessionId());
            params.put("fid", message.getFromUserId());
            params.put("idc", "");
            params.put("lat", String.valueOf(location.getOriginalLatitude()));
            params.put("lng", String.valueOf(location.getOriginalLongitude()));
            String address = location.getAddress();
            // The address is left out when it is empty or equal, ignoring case, to "unknown
            // address", so that placeholder is never sent.
            if (!TextUtils.isEmpty(address) && !"unknown address".equalsIgnoreCase(address))
                params.put("add", address);
            params.put("mid", String.valueOf(location.getGeotype()));
            // Accuracy is truncated to an int before being turned into text, so 7.9 becomes "7".
            params.put("a", String.valueOf((int) location.getAccuracy()));
            // coordinate system: 2 for Baidu provider, otherwise 1
            if (location.getProvider().equalsIgnoreCase("Baidu.My"))
                params.put("csid", String.valueOf(FSConst.CheckInSource_BaiduSDK));
            else
                params.put("csid", String.valueOf(FSConst.CheckInSource_GoogleSDK));
        } catch (Exception e) {

            e.printStackTrace();
        }
        RequestParams parameters = new RequestParams();
        parameters.put(new String(params.toString().getBytes()));

        AdvancedHttpHelper.getInstance().request(cxt, ServiceName.SendResponseToUser.toString(), parameters,
                httpHandler);
    }

    public static void sendEmailCode(Context mContext, String userName, String email,
                                     HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        // A pre-login call that sends only the username and the email address.
        parameters.put("u", userName);
        parameters.put("e", email);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.SendEmailCode.toString(), parameters,
                httpHandler);
    }

    public static void validateEmail(Context mContext, String userName, String vCode,
                                     HttpResultCallback httpHandler) {
        RequestParams parameters = new RequestParams();
        // Sends the username and the emailed code, with no session fields.
        parameters.put("u", userName);
        parameters.put("c", vCode);
        AdvancedHttpHelper.getInstance().request(mContext,
                ServiceName.ValidateEmail.toString(), parameters,
                httpHandler);
    }

    //----------------------Utils functions of request api----------------------------
    public static int getReturnValue(Object result) {
        // Reads the integer in the first slot of a two-element String array. Null input, another
        // length or unparsable text all give 0, so a reply code of 0 looks the same as a failed
        // parse. For example, {"1", "[...]"} gives 1, while {"abc", "[]"} is logged and gives 0.
        int returnValue = 0;
        if (result != null) {
            String[] stringResults = (String[]) result;
            if (stringResults.length == 2) {
                try {
                    returnValue = Integer.parseInt(stringResults[0]);
                } catch (Exception e) {
                    Logger.ex(e);
                    returnValue = 0;
                }
            }
        }
        return returnValue;
    }

    public static List<Map<String, String>> getReturnList(Object result) {
        // Starts from an empty list, so null or wrong-length input returns an empty list rather
        // than null; otherwise the second slot is parsed by JsonParser.parseJsonToMapList.
        List<Map<String, String>> returnValue = new ArrayList<Map<String, String>>();
        if (result != null) {
            String[] stringResults = (String[]) result;
            if (stringResults.length == 2) {
                returnValue = JsonParser.parseJsonToMapList(stringResults[1]);
            }
        }
        return returnValue;
    }

    public static Map<String, String> getReturnItem(Object result) {
        // Returns the first map from getReturnList, or null when that list is empty, so callers
        // must check for null.
        Map<String, String> item = null;
        List<Map<String, String>> list = getReturnList(result);
        if (!list.isEmpty())
            item = list.get(0);
        return item;
    }
}
