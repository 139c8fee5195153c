/* Stand-in for the Google ads SDK's ad listener: a() an ad came, b() none came. */
package com.google.ads;

public interface b {
    void a();

    void b();
}
