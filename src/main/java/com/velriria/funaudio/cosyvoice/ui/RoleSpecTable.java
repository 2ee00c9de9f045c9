/*
 * Holds the fixed table of sixteen roles as RoleSpec entries, each with its own label resource, a
 * distinct role id, and a position and diameter in design units.
 */
package com.velriria.funaudio.cosyvoice.ui;

import com.velriria.funaudio.cosyvoice.R;

import java.util.List;

public abstract class RoleSpecTable{
    /**
     * Entries are ordered by ascending designY, from 160 to 602. Arrays.asList returns a
     * fixed-size list: set works, but add and remove throw UnsupportedOperationException.
     */
    public static final List<RoleSpec> roles=java.util.Arrays.asList(new RoleSpec[]{new RoleSpec(R.string.role_xiaoci,2,125.0f,160.0f,89.0f),new RoleSpec(R.string.role_benjie,1,32.0f,195.0f,101.0f),new RoleSpec(R.string.role_xiaoxue,15,192.0f,223.0f,79.0f),new RoleSpec(R.string.role_zhiyu,5,118.0f,258.0f,81.0f),new RoleSpec(R.string.role_jianghu,14,251.0f,266.0f,114.0f),new RoleSpec(R.string.role_xiaoli,8,58.0f,297.0f,65.0f),new RoleSpec(R.string.role_xialuo,13,188.0f,309.0f,63.0f),new RoleSpec(R.string.role_qianshu,6,98.0f,340.0f,106.0f),new RoleSpec(R.string.role_chenqi,4,203.0f,367.0f,101.0f),new RoleSpec(R.string.role_dengmeng,9,28.0f,389.0f,74.0f),new RoleSpec(R.string.role_zhengli,12,143.0f,441.0f,86.0f),new RoleSpec(R.string.role_paoniu,17,277.0f,445.0f,80.0f),new RoleSpec(R.string.role_xiaorui,7,40.0f,460.0f,106.0f),new RoleSpec(R.string.role_chaoyou,11,205.0f,502.0f,98.0f),new RoleSpec(R.string.role_laojia,16,98.0f,548.0f,121.0f),new RoleSpec(R.string.role_xiaotoutou,10,215.0f,602.0f,82.0f)});
}
