package kd.scm.common.isc.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.k3cloud.util.InvokeHelper;
import kd.scm.common.systemjoint.HttpJointSystemHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.systemjoint.SystemJointConstant;
import kd.scm.common.util.ExceptionUtil;

/**
 * Sends a custom request to the external ERP web API at the address of an ISC database
 * link: the link named in linkParam, else the link of the default joint channel. The action is
 * not used: the call is the custom service {@code method} with the request data.
 */
public class IerpIscK3CloudSend implements IIscSend {

    @Override
    public String doExec(Map<String, Object> customMap, String method, String action, Map<String, Object> linkParam) {
        DynamicObject link;
        // A null linkParam or no number in it falls back to the default joint channel's link.
        Object number = linkParam == null ? null : linkParam.get(SystemJointConstant.NUMBERPARAMKEY);
        if (number != null) {
            link = BusinessDataServiceHelper.loadSingle(SystemJointConstant.ISCMETA_ISCDATABASELINK,
                    new QFilter[]{new QFilter(SystemJointConstant.NUMBERPARAMKEY, "=", number)});
        } else {
            link = SystemJointChannelHelper.getJointDataIscLink(SystemJointChannelHelper.getDefaultJointChannelData());
        }
        if (link == null) {
            // On the default-channel path number is null, so the message ends in "null".
            throw new KDBizException("isc database link not found: " + number);
        }
        // Login comes first, so a failed login never reaches the web API call.
        if (!HttpJointSystemHelper.doLogin(link)) {
            throw new KDBizException("ERP web API login failed: " + link.getString("user"));
        }
        String url = link.getString("http_protocal") + "://" + link.getString("server_ip") + ":" + link.getString("server_port") + "/K3Cloud/";
        try {
            // String.valueOf turns a null answer into the text "null".
            return String.valueOf(InvokeHelper.Custome(method, InvokeHelper.getJsonParam(customMap), url));
        } catch (Exception e) {
            // Every failure of the call becomes a KDBizException whose message is the full stack
            // trace.
            throw new KDBizException(ExceptionUtil.getStackTrace(e));
        }
    }
}
