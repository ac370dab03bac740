package com.midario.client.api.cupmobile;

import com.midario.client.api.cmcpa.ApduResponse;
import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.cmcpa.BankCardInfo;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;
import com.midario.client.log.LogManager;

import java.util.Vector;

/**
 * 银行卡信息查询交易的实现类。
 * <p>
 * 本类继承自UPCardsTransaction，实现了银行卡信息查询交易的主要过程。
 * 为了提高银行卡信息读取速度，<br>
 * 本类本身存储了一个从智能卡中查询到的银行卡数据的BankCardInfo对象的数组。<br>
 * 当本类定义的银行卡信息读取方法被调用的时候，如果本地内存中的缓存有效，则直接从本地内存中读取各银行卡信息，<br>
 * 否则才从智能卡芯片里面读取。<br>
 *
 * See: BankCardInfo
 */
public class CardInfoRetrieval extends UPCardsTransaction
{
	/** 从智能卡芯片里读出来的银行卡的各种信息，索引0存放默认银行卡 */
	public static BankCardInfo[] bank_cards = null;
	
	/** 银行卡的名字(用于卡管理) */
	private String card_name = "";
	
	/**
	 * 构造函数。<br>
	 * 创建一个CardInfoRetrieval对象。
	 * 
	 * @param ua 用于产生完整报文的Application对象
	 */
	public CardInfoRetrieval(Application ua)
	{
		super(ua);
	}//end 方法: CardInfoRetrieval
	
	/** 银行卡信息查询完毕 */
	@Override
	protected boolean responseReceived(byte[] response) throws SmartCardConnectionFailedException, ClientCheckMacFailedException
	{
		// The card is written only when the response parsed successfully. A write failure also
		// makes the whole response count as failed.
		boolean ret = trans_result.receive(response);
		if(ret)
		{
			//把查询得到的银行卡信息更新入智能卡
			ret = writeBankCardInfo();
		}//end if(ret)
		return ret;
	}//end 方法: responseReceived
	
	/**
	 * 把一个BankCardInfo写入到智能卡当中。
	 * @param bci 待写入的BankCardInfo对象
	 * @return 0为成功，1为写入失败，3为没有可用的位点
	 * @throws SmartCardConnectionFailedException
	 */
	public short writeBankCard(BankCardInfo bci) throws SmartCardConnectionFailedException
	{
		// getFirstAvailableCardRcNo returns -1 when the chip can't be read and 0 when every slot
		// is taken. Both cases map to return code 3.
		int index = getFirstAvailableCardRcNo();
		if(index <= 0) return 3;

		short s = cupmobileApp.updateBankCardInfo(index, bci);
		if(s != ApduResponse.RSP_STATUS_SUCCESS) return 1;

		// The id and the cache entry are set only after the chip reports 0x9000, so the cache
		// never shows a record the chip refused. With no cache yet, the next read takes the record
		// from the chip.
		bci.setId(index);
		if (bank_cards != null)
			bank_cards[index] = bci;
		
		return 0;
	}//end 方法: writeBankCard
	
	/**
	 * 把交易返回的银行卡信息写到智能卡里面。
	 * @throws SmartCardConnectionFailedException 
	 */
	private boolean writeBankCardInfo() throws SmartCardConnectionFailedException
	{
		//第一步，使用获得的银行卡信息初始化一个新的BankCardInfo对象
		BankCardInfo bci = new BankCardInfo();
		//首先，设置该银行卡的名字
		bci.setName(card_name);
		
		//得到交易返回中的银行卡号码
		boolean ret = false;
		// Without an account number nothing is written and the method returns false.
		String value = trans_result.getElementValue(ACCOUNTNUMBER1);
		
		//如果该银行卡号码有效
		if (value != null && value.length() > 0) {
			//设置到bci对象中，作为银行卡号码
			bci.setCardNo(value);

			// 读取银行卡二磁道数据
			value = trans_result.getElementValue(TRACK2DATA);
			if (value != null && value.length() > 0)
				bci.setTrack2(value);

			// 读取银行卡三磁道数据
			value = trans_result.getElementValue(TRACK3DATA);
			if (value != null && value.length() > 0)
				bci.setTrack3(value);
			// The expiry date is required as well. Track 2 and track 3 are optional and stay unset
			// when empty.
			value = trans_result.getElementValue(EXPIREDATE);
			
			//得到有效日期，并设置到bci中
			if (value != null && value.length() > 0) {

				bci.setValidDate(value);
				
				//首先在智能卡里面查找有效的银行卡记录条目
				
				short s = cupmobileApp.readBankCardFileEntry();
				
				// The file entry is read before the slot search. A non-0x9000 status ends the
				// write with false.
				if (s != ApduResponse.RSP_STATUS_SUCCESS) {
					return false;
				}//end if

				//如果找到有效的银行卡存储位点
				int index = getFirstAvailableCardRcNo();
				if (index <= 0) {
					return false;
				}//end if
				
				//把BankCardInfo写入到智能卡里面
				s = cupmobileApp.updateBankCardInfo(index, bci);
				if (s != ApduResponse.RSP_STATUS_SUCCESS) {
					return false;
				}//end if
				
				//设置该bci对象的ID号
				bci.setId(index);
				//把银行卡对象放入本地数组中
				if (bank_cards != null)
					bank_cards[index] = bci;
				ret = true;

			}//end if

		}//end if

		return ret;
	}//end 方法: writeBankCardInfo
	
	/**
	 * 从智能卡里面获取银行卡信息列表。<br>
	 * 本方法为整个CardInfoRetrieval的核心功能。<br>
	 * 首先，查看本类内定义的bank_cards数组内保存的银行卡信息引用列表是否有效，如果是则把本地内银行卡信息加入到列表中；<br>
	 * 否则从智能卡里面读取银行卡记录的个数，然后逐个查看对应的银行卡是否存在，如果存在则读出该银行卡的信息，<br>
	 * 然后把该银行卡对象放入列表和本地缓存中。最后，向调用本方法的调用者返回之。<br>
	 * 银行卡信息列表的“顶部”，即索引0上面，存储的是默认银行卡对象。<br>
	 * 
	 * @param time        时间戳
	 * @param cardList 缓存银行卡列表
	 * @return 返回0x9000说明读取成功
	 * @throws SmartCardConnectionFailedException
	 */
	public short retrieveLocalBankCards(String time, Vector<BankCardInfo> cardList) throws SmartCardConnectionFailedException
	{
		short s;
		/*如果本地缓存列表有效*/
		if(bank_cards != null)
		{
			/*取出本地存储的银行卡的个数*/
			int len = bank_cards.length;
			
			/*循环查看列表内的各银行卡对象，如果有效，则加入列表中*/
			for (int i = 1; i < len; i++)
			{
				// The loop starts at 1 because index 0 only repeats the default card's object.
				// Reading it too would list the default card twice.
				if(bank_cards[i] != null)
				{
					// The default card always goes to the front. If several cards were flagged
					// default, the last one found ends up first.
					if(bank_cards[i].isDefault())
					{
						//如果列表中的银行卡对象为默认银行卡对象，则插入到列表的“顶端”
						cardList.insertElementAt(bank_cards[i], 0);
					}else{
						cardList.addElement(bank_cards[i]);
					}//end else
				}//end if
			}//end for
			
			// The cached path never touches the chip and always reports success.
			s = ApduResponse.RSP_STATUS_SUCCESS;
		}else{
			//如果本地缓存列表无效
			//首先，读取银行卡记录的个数
			int count = cupmobileApp.getBankCardInfoRecordNum();
			
			//尝试去智能卡中读取银行卡记录条目
			s = cupmobileApp.readBankCardFileEntry();
			
			if(s == ApduResponse.RSP_STATUS_SUCCESS)
			{
				//可以读出银行卡文件条目，然后尝试读出默认银行卡条目
				s = cupmobileApp.readDefaultBankCardRecordNo();
				
				// If the default record number can't be read, the cache stays null and that status
				// is returned.
				if (s == ApduResponse.RSP_STATUS_SUCCESS) {
					//能够读出默认银行卡条目，然后再读取各个银行卡
					int default_no = cupmobileApp.getDefaultBankCard();
					// Record numbers 1..count index the array directly. For example, count 5 gives
					// slots 0..5.
					bank_cards = new BankCardInfo[count + 1];/*本地缓存列表的大小为银行卡记录个数加1，索引0存放默认银行卡*/
					BankCardInfo bci;
					
					// 逐个读取存在的银行卡的各种信息
					for (int i = 1; i <= count; i++) {
						if (cupmobileApp.isBankCardExist(i)) {
							
							bci = new BankCardInfo();
							
							// 之后在所有的访问智能卡的地方都不会传递null过来
							if (time == null || time.trim().length() <= 0) {
								// The time is filled in once and then reused for every later
								// record.
								time = Utility.getSystemTime(false);
							}//end if
							
							s = cupmobileApp.readBankCardInfo(i, time, bci);
							
							// Records with an empty card number are skipped but don't stop the
							// loop.
							if (s == ApduResponse.RSP_STATUS_SUCCESS) {
								//将银行卡信息放入列表中
								if (bci.getCardNo().length() > 0) {
									//如果读出来的银行卡数字有效
									if (i == default_no) {
										//如果该处索引为默认索引
										//设置默认标志
										bci.setDefault(true);
										bank_cards[0] = bci;
										//插入到列表的顶部
										cardList.insertElementAt(bci, 0);
									} else {
										//如果该条记录为普通银行卡记录，直接插入列表底部
										cardList.addElement(bci);
									}//end else
									
									//把银行卡bci对象放入本地缓存的列表数组中
									bank_cards[i] = bci;

								} //end if
							} else {
								//无法读取，将本地缓存清除
								bank_cards = null;
								// Any failed read clears the whole cache so a partly filled array
								// is never reused. Cards added to cardList before the failure stay
								// there.
								return s;
							}//end else

						} //end if
					}//end for
				}//end if
			} else {
				// 读取银行卡记录内容时发生错误，无法返回信息给显示列表程序
				return s;
			} //end else
		}//end else

		return s;
	}// //end 方法: retrieveLocalBankCards

	/**
	 * 设置代表默认银行卡的值 
	 * @param index	 要设置默认的银行卡索引值
	 * @throws SmartCardConnectionFailedException
	 */
	public void setDefault(int index) throws SmartCardConnectionFailedException {
		//把银行卡设置为默认
		cupmobileApp.updateDefaultBankCardRecordNo(index);
	}//end 方法: setDefault
	
	/**
	 * 返回智能卡中目前有效的银行卡的张数。
	 * @return 有效银行卡的张数，无法读取时为0
	 */
	public int getAvailableCardCount()
	{
		int count = cupmobileApp.getBankCardFileEntry();
		// -1 means the file entry couldn't be read.
		if(count == -1)
		{
			return 0;
		}
		// Bits 6..15 of the entry form a 10-bit slot bitmap. For example, entry 0x01C0 >> 6 = 7,
		// and 7 & 0x3ff = 7, which is three cards.
		count = count >> 6;
		count = count & 0x3ff;
		
		LogManager.debug("CardInfoR","count0=" + count);
		
		//统计位图中为1的位的个数
		count =  ((count >> 1) & 0x55555555) + (count & 0x55555555);
		count =  ((count >> 2) & 0x33333333) + (count & 0x33333333);
		count =  ((count >> 4) & 0x0f0f0f0f) + (count & 0x0f0f0f0f);
		count =  ((count >> 8) & 0x00ff00ff) + (count & 0x00ff00ff);
		count =  ((count >> 16) & 0x0000ffff) + (count & 0x0000ffff);
		
		return count;
	}//end 方法: getAvailableCardCount
	
	
	/**
	 * 获得智能卡中可以存放银行卡的第一个合法位点。如果为0，则代表没有可用的位点去存放银行卡。<br>
	 * 本方法读出智能卡中银行卡记录条目，然后遍历各个索引值，看看哪个位点的银行卡不存在，如果找到这样的索引，立刻返回。<br>
	 * 
	 * @return 智能卡里面存放银行卡的位点。如果没有，则返回为0；读取智能卡失败时返回-1
	 */
	public int getFirstAvailableCardRcNo()
	{
		// Slots start at 1. A return of 0 means full and -1 means the read failed or threw.
		int index = 1;
		//先读出智能卡银行卡信息列表
		try {
			if (cupmobileApp.readBankCardFileEntry() != ApduResponse.RSP_STATUS_SUCCESS)
				return -1;
		} catch (SmartCardConnectionFailedException e) {
			index = -1;
			return index;
		}
		
		// Only record numbers 1 through 9 are checked.
		while(index <= 9)
		{
			//逐个查看对应的银行卡是否存在
			if(cupmobileApp.isBankCardExist(index))
			{
				//如果该索引代表的银行卡存在，则查看下一个索引
				index++;
			}else{
				//如果该索引代表的银行卡不存在，那该索引就是第一个可用的索引
				return index;
			}//end else
		}//end while
		
		//如果找到了最后，还没有找到合法的索引，那么就说明存储器已经满了
		return 0;
	}//end 方法: getFirstAvailableCardRcNo
}//end 类: CardInfoRetrieval
