package DradaTix;

/**
 * <p>ResponseWriter is used to write a response onto the response output stream.</p>
 *
 */
public class ResponseWriter
  implements ItemWriter
{

  private ResponseHandler handler = null;
  private StringBuffer buffer = new StringBuffer();

  /**
   * <p>The handler for this writer instance. The handler is used to generate the response string for the
   * given item node.</p>
   */
  public ResponseWriter(ResponseHandler hand)
  {
    handler = hand;
  }

  /**
   * <p>Write the item node to the response output. Each generated response is buffered and then written out.</p>
   * @param rsb ReportServerBean instance.
   * @param item XMLItem node to write.
   * @throws FunctionException if an error occurs while writing the output.
   */
  @Override
  public void write(ReportServerBean rsb, XmlItem item)
    throws FunctionException
  {
    ItemReport report = new ItemReport(item);
    // Each item is rendered as a non-final report; the closing output comes only from finish.
    report.setFinal(false);
    String response = handler.render(report);
    if(response!=null&&!response.equals("")){
      buffer.append(response);
      // Each response is written out at once rather than collected.
      flushBuffer(rsb);
    }
  }

  private void flushBuffer(ReportServerBean rsb) throws FunctionException{
    try{
      byte[] data = StringUtils.toBytes(buffer.toString());
      if(rsb.output!=null){
        rsb.output.write(data);
        rsb.output.flush();
      }
      // The buffer is cleared only after a successful write, so after a failure its text goes out
      // again with the next response. With no output stream the text is dropped.
      buffer = new StringBuffer();
    }catch(Exception e){
        throw new FunctionException("rsb:repsonse","Unable to write to the response."+"The write failed because of the following error."+StringUtils.getErrorMessage(e));
    }
  }
  
  /**
   * Writes the closing output for the root item. This method should be called at the end of this instance.
   * @param rsb
   */
  @Override
  public void finish(ReportServerBean rsb)throws FunctionException{
    // Must be the last call; it renders the end of the root item.
    String response = handler.renderEnd(new ItemReport(rsb.getRootItem()),null);
    if(response!=null&&!response.equals("")){
      buffer.append(response);
      flushBuffer(rsb);
    }
    
  }
}
