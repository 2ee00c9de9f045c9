package app.config;

/**
 * @Description: hashtable中的节点数据
 * key(8字节)
 * value offset(4字节)
 * value Length(4字节)
 * 共16字节
 */
public final class HashNode {
    /**
     * NodeTable stores each node in a 24-byte slot; hash 0 means empty.
     */
    public long hash;
    public int offset;
    public int length;
}
