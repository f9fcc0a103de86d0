/*
 * Presents a tunnel connection as a java.net.Socket by supplying its own streams. Writes pile up
 * in a buffer until flush or close, which append a marker byte (0 for more data, 0xFF for the last
 * block) and send the bytes as one Packet. Reads pull packets from the connection one at a time
 * and stop at a packet whose marker is nonzero. Closing the socket closes the input, then the
 * output, then the connection.
 */
package com.lanvitec.digichat.util.tunnel3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;

public class TunnelSocket extends Socket {
  protected TunnelConnection connection;
  protected InputStream input=new InputStream(){
    private byte[] buffer;
    private int index;
    // Counts the data bytes left before the marker; with a 5-byte packet and index 1, that gives
    // 5-1-1=3.
    public int available(){return (buffer==null)?0:buffer.length-1-index;}
    // The last byte of each packet is a marker: 0 means more data follows, anything else ends the stream
    public int read() throws IOException{
      while(true){
        if(buffer!=null){
          if(index<buffer.length-1)return buffer[index++]&0xff;
          // Reached only when index sits on the marker; a nonzero marker keeps returning -1 on
          // every later read, since index never moves past it.
          if(buffer[index]!=0)return -1;
        }
        // Blocks until the connection delivers the next packet, then reads it from its first byte.
        buffer=connection.receive().getData();
        index=0;
      }
    }
    // Waits only for the first byte, then takes what is left of the current packet.
    public int read(byte[] b,int off,int len) throws IOException{
      if(len==0)return 0;
      int c=read();
      if(c==-1)return -1;
      b[off]=(byte)c;
      // Stops at the marker, so fewer than len bytes may come back: len 10 with 3 bytes left after
      // the first returns 1+3=4.
      int n=Math.min(len-1,available());
      System.arraycopy(buffer,index,b,off+1,n);
      index+=n;
      return n+1;
    }
  };
  protected OutputStream output=new OutputStream(){
    private boolean closed=false;
    private ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    private final void flushBlock(boolean lastBlock) throws IOException{
      if(buffer.size()>0 || lastBlock){
        // write(int) keeps the low eight bits, so -1 becomes 0xFF, which the reader treats as end
        // of stream.
        buffer.write(lastBlock?-1:0);
        connection.send(new Packet(buffer.toByteArray()));
        buffer.reset();
      }
    }
    // Only the first close sends the final block; later writes and flushes are dropped.
    public synchronized void close()throws IOException{
      if(!closed){
        flushBlock(true);
        closed=true;
      }
    }
    public synchronized void flush()throws IOException{
      if(!closed){
        flushBlock(false);
      }
      else if(debug){
        System.out.println("error: tried to flush a closed stream");
        Thread.dumpStack();
      }
    }
    public synchronized void write(int b)throws IOException{
      if(!closed){
        buffer.write(b);
      }
      else if(debug){
        System.out.println("error: tried to write to a closed stream");
        Thread.dumpStack();
      }
    }
    public synchronized void write(byte[] b)throws IOException{
      if(!closed){
        buffer.write(b,0,b.length);
      }
      else if(debug){
        System.out.println("error: tried to write to a closed stream");
        Thread.dumpStack();
      }
    }
    public synchronized void write(byte[] b,int off,int len)throws IOException{
      if(!closed){
        buffer.write(b,off,len);
      }
      else if(debug){
        System.out.println("error: tried to write to a closed stream");
        Thread.dumpStack();
      }
    }
  };
  public InputStream getInputStream(){return input;}
  public OutputStream getOutputStream(){return output;}
  /**
   * Socket options are accepted and ignored.
   */
  public void setSoLinger(boolean on, int val) throws SocketException{}
  public void setSoTimeout(int timeout) throws SocketException{}
  public void setTcpNoDelay(boolean on) throws SocketException{}
  /**
   * The output must close before the connection so the final packet is sent while the connection
   * is still open.
   */
  public void close()throws IOException{
    try{
      input.close();
    }finally{
      try{
        output.close();
      }finally{
        if(debug)System.out.println("about to closeconnection");
        connection.close();
      }
    }
  }
  private boolean debug=false;
  public TunnelSocket(String url) 
    throws IOException
  {
    // Masking with Long.MAX_VALUE clears the sign bit, so the client ID is never negative.
    long clientID=new SecureRandom().nextLong()&Long.MAX_VALUE;
    connection=new TunnelConnection(url,clientID);
  }
}
