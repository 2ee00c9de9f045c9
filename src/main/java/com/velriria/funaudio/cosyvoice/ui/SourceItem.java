/*
 * Immutable value that pairs a label string resource with a position and a diameter, with equals,
 * hashCode and toString computed over all four fields.
 */
package com.velriria.funaudio.cosyvoice.ui;

public final class SourceItem{
    public final int labelRes;
    public final float x;
    public final float y;
    public final float diameter;
    /**
     * The constructor takes x, y and diameter before labelRes, unlike the field order, so callers
     * pass the label last.
     */
    public SourceItem(float x,float y,float diameter,int labelRes){
        this.labelRes=labelRes;
        this.x=x;
        this.y=y;
        this.diameter=diameter;
    }
    @Override
    public final boolean equals(Object obj){
        if(this==obj){
            return true;
        }
        if(!(obj instanceof SourceItem)){
            return false;
        }
        SourceItem sourceItem=(SourceItem)obj;
        return this.labelRes==sourceItem.labelRes&&Float.compare(this.x,sourceItem.x)==0&&Float.compare(this.y,sourceItem.y)==0&&Float.compare(this.diameter,sourceItem.diameter)==0;
    }
    @Override
    public final int hashCode(){
        // Hashes in the order labelRes, x, y, diameter:
        // ((labelRes*31+h(x))*31+h(y))*31+h(diameter), where h is Float.hashCode. This stays
        // consistent with the Float.compare test in equals.
        return Float.hashCode(this.diameter)+((Float.hashCode(this.y)+((Float.hashCode(this.x)+(Integer.hashCode(this.labelRes)*31))*31))*31);
    }
    @Override
    public final String toString(){
        int labelRes=this.labelRes;
        float x=this.x;
        float y=this.y;
        float diameter=this.diameter;
        StringBuilder sb=new StringBuilder("SourceItem(labelRes=");
        sb.append(labelRes);
        sb.append(", x=");
        sb.append(x);
        sb.append(", y=");
        sb.append(y);
        sb.append(", diameter=");
        sb.append(diameter);
        sb.append(")");
        return sb.toString();
    }
}
