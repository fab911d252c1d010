/*
 * Listens to a stream-resolve task for one AudioItem: a resolved stream goes back to Radio8169
 * with that item, and URLs reported with certain codes are stored on it.
 */
package com.mivorio.dev130378.app204275;

final class Radio8169$15 implements StreamResolveTask.Listener 
{

	final Radio8169 this$0;
	final AudioItem val$a;
	

  Radio8169$15(Radio8169 radio, AudioItem audioitem)
  {
    super();   
    this$0 = radio;
    val$a = audioitem;  
    
  }
  

  @Override
  public final void onStreamResolved(StreamResolver resolver)
  {
    Radio8169.access$3100(this$0, val$a, resolver);
  }

  @Override
  public final void onResolvedUrl(String resolvedurl, int what)
  {
    switch(what)
    {
      // Codes -1 and -3 both store the URL in lastBad7Html; any other code is ignored.
      case -1: 
      case -3: 
        this$0.lastBad7Html = resolvedurl;
        return;

    }
  }
}
