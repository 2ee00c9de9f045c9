/*
 * Immutable value for one role: a label string resource, a role id, and a position and diameter in
 * design units. equals, hashCode and toString all cover the same five fields, so two specs are
 * equal exactly when every field matches.
 */
package com.velriria.funaudio.cosyvoice.ui;

public final class RoleSpec{
    public final int labelRes;
    public final int roleId;
    public final float designX;
    public final float designY;
    public final float designDiameter;
    public RoleSpec(int labelRes,int roleId,float designX,float designY,float designDiameter){
        this.labelRes=labelRes;
        this.roleId=roleId;
        this.designX=designX;
        this.designY=designY;
        this.designDiameter=designDiameter;
    }
    @Override
    public final int hashCode(){
        // Folds the fields with multiplier 31 in field order:
        // ((((labelRes*31+roleId)*31+h(designX))*31+h(designY))*31+h(designDiameter)), where h is
        // Float.hashCode.
        return Float.hashCode(this.designDiameter)+((Float.hashCode(this.designY)+((Float.hashCode(this.designX)+(Integer.hashCode(this.labelRes) * 31 + Integer.hashCode(this.roleId)) * 31) * 31)) * 31);
    }
    @Override
    public final boolean equals(Object obj){
        if(this==obj){
            return true;
        }
        if(!(obj instanceof RoleSpec)){
            return false;
        }
        RoleSpec roleSpec=(RoleSpec)obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This matches
        // Float.hashCode, so equal specs always produce the same hash.
        return this.labelRes==roleSpec.labelRes&&this.roleId==roleSpec.roleId&&Float.compare(this.designX,roleSpec.designX)==0&&Float.compare(this.designY,roleSpec.designY)==0&&Float.compare(this.designDiameter,roleSpec.designDiameter)==0;
    }
    @Override
    public final String toString(){
        int labelRes=this.labelRes;
        int roleId=this.roleId;
        float designX=this.designX;
        float designY=this.designY;
        float designDiameter=this.designDiameter;
        StringBuilder sb=new StringBuilder("Role(labelRes=");
        sb.append(labelRes);
        sb.append(", roleId=");
        sb.append(roleId);
        sb.append(", designX=");
        sb.append(designX);
        sb.append(", designY=");
        sb.append(designY);
        sb.append(", designDiameter=");
        sb.append(designDiameter);
        sb.append(")");
        return sb.toString();
    }
}
