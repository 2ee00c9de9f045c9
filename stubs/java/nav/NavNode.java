package nav;

/**
 * Stand-in for the Taobao nav SDK's NavNode (not served): only the type the
 * first commit's com/taobao nav-processor lists hold.
 */
public class NavNode {
}
