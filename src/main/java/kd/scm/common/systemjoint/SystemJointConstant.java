/*
 * Holds the shared codes for joint system types, the field keys of data-channel records, the
 * integration entity names and the error code used by the joint services. The factory in
 * SystemJointServiceHelper maps eas, self and xkcloud to services; ierp has no case there.
 */
package kd.scm.common.systemjoint;

public final class SystemJointConstant {
    public static final String JOINTSYSTEMTYPEXKCLOUD = "xkcloud";
    public static final String JOINTSYSTEMTYPEEAS = "eas";
    public static final String JOINTSYSTEMTYPESELF = "self";
    public static final String JOINTSYSTEMTYPEIERP = "ierp";

    public static final String ISCLINKNUMBERPARAMKEY = "isclinknumber";
    public static final String NUMBERPARAMKEY = "number";
    public static final String ISCBLINKPARAMKEY = "iscblink";
    public static final String CONNECTERPPARAMKEY = "connecterp";
    public static final String JOINTCHANNELDATAPARAMKEY = "jointchanneldata";

    public static final String ISCDATASOURCE = "iscdatasource";
    public static final String ISCMETA_ISCDATABASELINK = "isc_database_link";
    public static final String ISCMETA_ISCDATASOURCE = "isc_data_source";

    public static final String SYSTEMJOINTEXCEPTION = "SYSTEMJOINTEXCEPTION";

}
