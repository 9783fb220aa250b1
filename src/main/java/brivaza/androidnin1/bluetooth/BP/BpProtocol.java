/*
 * Frames outgoing commands for a blood-pressure device and checks its replies, using the shared
 * buffer and byte count of a BpReaderThread as the link. sendPacket builds a frame (0xb0 header,
 * length, type 0, serial number, body, one-byte sum), writes it, then polls the reader's bytesRead
 * until a reply shows up, making up to three attempts. An acknowledgement sets acknowledged, while
 * any other reply goes to receivePacket. receivePacket checks the reply and stores its body in
 * payload, sending an acknowledgement through sendRequest for frame types other than 0xf0. The
 * serial number is static, so it is shared by all instances and reset by every constructor.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.os.SystemClock;

//通讯协议具体实现
public final class BpProtocol
{
    public BpReaderThread connection;
    /**
     * Body of the last reply that passed the header, length and checksum tests; set to null
     * whenever a test fails.
     */
    byte [] payload = null;
    /**
     * Set to true by sendPacket when the reply matches isAckFrame; nothing shown here sets it back
     * to false.
     */
    boolean acknowledged = false;
    /**
     * Tells the device that its result (command 54) arrived.
     */
    public final byte[] status = { -95, 54, 0, 0, 0 };

    /**
     * Serial number of the last reply whose checksum matched, copied from byte 3 of that frame.
     */
    public byte msgPacketID = 0x00;
    private int bytesRead = 0; //received data count

    /**
     * Static, so every BpProtocol instance shares it; it moves up by 2 after each sendPacket call
     * and after each sendRequest call.
     */
    private static int intPacketSN = 0x01;
    public int mode = 0;

    public BpProtocol(BpReaderThread conn)
    {
        connection = conn;
        intPacketSN = 0x01;
    }

    public final void sendPacket(byte[] sBytes)
    {
        byte [] frame;
        int i,len,sum;
        if(sBytes.length == 0)
        {
            return;
        }

        // A send that gets no data reply leaves payload null rather than the previous reply.
        payload = null;
        int retry = 3;
        boolean blnLoop = true;
        // The counter is checked before blnLoop, so there are at most three attempts, and the
        // first reply of either kind ends the loop.
        while(retry --!= 0 && blnLoop)
        {
            // Clearing the reader's count first means a reply left over from an earlier exchange
            // is not taken as the answer to this frame.
            connection.bytesRead = 0;
            sum = 0;
            //形成需要发送的指令
            frame = new byte[sBytes.length + 5];
            frame[0] = (byte)0xb0;   // 帧头
            // The length field counts the body plus the type and serial bytes; a 3-byte body gives
            // 5 here and an 8-byte frame.
            frame[1] = (byte)(sBytes.length + 0x02);  // Frame Length
            frame[2] = (byte)0x00;   // Packet Type = Data = 0
            frame[3] = (byte)intPacketSN;   // sn
            // The checksum adds the type, serial and body bytes and keeps the low byte; header and
            // length are left out, and signed addition gives the same low byte as unsigned.
            sum = frame[2] + frame[3];
            for(i=0;i<sBytes.length;i++)
            {
                frame[i+4] = sBytes[i];
                sum += frame[i+4];
            }
            frame[sBytes.length+4] = (byte)sum;

            connection.writeBytes(frame); //执行指令

            bytesRead = 0; //清除对象变量值，接收发送每条指令后的值
            // Up to 500 polls with a 1 ms sleep each, so about half a second per attempt before
            // retrying.
            len = 500;
            while(len-- > 0)  //指令延时
            {
                bytesRead = connection.bytesRead; //将每条指令后的值赋于对象变量
                if(bytesRead == 0)
                {
                    SystemClock.sleep(1);
                    continue;
                }

                if(isAckFrame(connection.buffer))  //接收到反馈
                {
                    acknowledged = true;
                    bytesRead = 0;
                    blnLoop = false;
                }
                else
                {
                    receivePacket(connection.buffer,bytesRead);
                    blnLoop = false;
                }

                break;
            }
        }

        // Advanced once per call and not per attempt, so a retry resends the same serial number.
        intPacketSN += 2;
    }

    /**
     * len must be the number of valid bytes in sBytes; on any failed test payload ends up null and
     * msgPacketID is left unchanged.
     */
    public final void receivePacket(byte[] sBytes,int len)
    {
        int i;
        //检查帧头
        if(sBytes[0] != (byte)0xa0)
        {
            payload = null;
            return;
        }

        //检查长度
        if(sBytes[1] + 3 != len)
        {
            payload = null;
            return;
        }

        // The acknowledgement goes out before the checksum is tested, and the body is still copied
        // for these frames.
        if(sBytes[2] != (byte)0xf0)//判断是否为正规帧
        {
            sendRequest(sBytes[3]);
        }

        //拷贝数据
        payload = new byte[len-5];
        // Same sum as the sender uses: type plus serial plus body, truncated to a byte, then
        // compared with the last byte.
        byte sum = (byte)(sBytes[2] + sBytes[3]);
        for(i=0;i<len-5;i++)
        {
            payload[i] = sBytes[i+4];
            sum += payload[i] & 0x000000ff;
        }

        //检查校验码
        if(sum != sBytes[len-1])
        {
            payload = null;
            return;
        }
        msgPacketID = sBytes[3];
    }

    /**
     * Builds a 6-byte acknowledgement carrying the received serial plus one, with a checksum over
     * bytes 2 to 4; it also advances the shared serial by 2.
     */
    public final void sendRequest(int sn)
    {
        byte [] frame = new byte[6];
        frame[0] = (byte)0xb0;  //帧头
        frame[1] = (byte)0x03;  //长度
        frame[2] = (byte)0xa0;  //类型为 = 接收到的帧
        frame[3] = (byte)(sn+1);    //SN
        frame[4] = (byte)0xa1;
        frame[5] = (byte)(frame[2]+frame[3]+frame[4]); //校验码

        connection.writeBytes(frame);
        intPacketSN += 2;
    }

    /// <summary>
// 是/否收到反馈报文
// </summary>
// <param name="sByte">收到的字节流</param>
// <returns>是：True 否：False</returns>
    public static boolean isAckFrame(byte [] sByte)
    {
        // Only the header, the type byte and byte 4 are tested; the length and checksum are not
        // looked at.
        if(sByte[0] == (byte)0xa0 &&
                sByte[2] ==(byte)0xa0 &&
                sByte[4] == (byte)0xa1)
        {
            return true;
        }

        return false;
    }


    /*
    * 函数功能： 比对两个数组的前16个字节
    * */
    public static boolean compareBlocks(byte[] a, byte[] b, int num)
    {
        // Both arrays need at least 16 bytes; num plays no part in the comparison.
        for(int i=0; i<16; i++)
        {
            if (a[i] != b[i])
            {
                return false;
            }
        }
        return true;
    }

    /*
    * 函数功能： 就是一个换序,每4个字节为一组逆序
    * */
    public static byte[] reverseBlocks(byte[] a)
    {
        // Reverses each 4-byte group on its own: input 1,2,3,4,5,6,7,8 gives 4,3,2,1,8,7,6,5, and
        // so on. a needs at least 16 bytes.
        byte[] reversed = new byte[16];
        for(int i=0; i<4; i++)
        {
            reversed[i] = a[3-i];
            reversed[i + 4] = a[7-i];
            reversed[i + 8] = a[11-i];
            reversed[i + 12] = a[15-i];
        }

        return reversed;
    }

}
