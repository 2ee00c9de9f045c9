// Stand-in for the UT analytics SDK's IUTApplication: the app's handle, with no members used.
package com.ut.mini;

public interface IUTApplication {
}
