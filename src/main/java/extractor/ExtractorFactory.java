/*
 * Implements l: createExtractors returns the array from a static factory call, and the URI-and-map
 * overload delegates to c0_2.a, passing this factory.
 */
package extractor;

import android.net.Uri;

import com.applovin.exoplayer2.e.c0_2;
import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.l;

import java.util.Map;

public final class ExtractorFactory implements l {
  @Override // com.applovin.exoplayer2.e.l
  public final h_2[] createExtractors() {
    return com.applovin.exoplayer2.e.a.a_2.a();
  }

  @Override // com.applovin.exoplayer2.e.l
  public h_2[] a(Uri uri, Map map) {
    return c0_2.a(this, uri, map);
  }
}
