/*
 * Exposes card and payment operations to Lua scripts running in Kahlua. register puts a global
 * table named cup into a LuaState, holding one instance of this class per operation index. When
 * Lua calls an entry, call dispatches on the instance's index to a private method. That method
 * reads and checks the Lua arguments, forwards them to the object returned by
 * CupMobileActivity.getCupMobileActivity, and pushes the result back onto the call frame.
 */
package com.midario.client.cup;

import com.midario.client.api.util.Utility;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class CupLib implements JavaFunction {
	/**
	 * Operation indexes; each value is the position of the matching Lua name in names and in
	 * functions, so the order here and in names must agree.
	 */
	private static final int DO_PAYMENT 			= 0;//刷卡支付
	private static final int DO_BALANCE 			= 1;//刷卡读余额
	private static final int CHANGE_PIN 			= 2;//修改密码
	private static final int SET_DEFAULT_BANK_CARD 	= 3;//设置默认银行卡
	private static final int EDIT_BANK_CARD_NAME 	= 4;//编辑银行卡名称
	private static final int DELETE_BANK_CARDS 		= 5;//删除银行卡
	private static final int READ_BANK_CARDS 		= 6;//读取所有银行卡数据
	
	private static final int GET_CSN 				= 7;//获取手机卡号
	private static final int VERIFY_PIN 			= 8;//验证密码
	private static final int GET_HPID 				= 9;//获取HPID
	private static final int GET_SN 				= 10;//获取SN
	
	private static final int WRITE_BANK_CARD 		= 11;//银行卡写入到手机卡
	private static final int DO_OTA 				= 12;//执行OTA
	private static final int EXEC_APDU 				= 13;//执行APDU命令
	private static final int START 					= 14;//开始银联移动支付服务
	private static final int STOP 					= 15;//停止银联移动支付服务
	
	private static final int GET_BANK_CARD_ROOM		= 16;//银行卡可用空间

	/**
	 * Must equal the length of names, since register and initFunctions index both arrays with the
	 * same counter; a larger value throws ArrayIndexOutOfBoundsException.
	 */
	private final static int NUMBER_OF_FUNCTIONS 	= 17;//所有函数的数目

	/**
	 * Filled once by initFunctions and reused by every later register call; each instance holds
	 * only its index, so several LuaStates can share them.
	 */
	private static CupLib[] functions;
	
	private static String [] names = { 
			"doPayment", 
			"doBalance", 
			"changePin",
			"setDefaultBankCard",
			"editBankCardName", 
			"deleteBankCards", 
			"readBankCards",  
			"getCSN", 
			"verifyPin",
			"getHPID",
			"getSN",
			"writeBankCard",  
			"doOTA",  
			"execApdu",
			"start", 
			"stop",
			"getBankCardRoom"
		}; 
	
	/**
	 * Selects which operation call runs; valid values are 0 to NUMBER_OF_FUNCTIONS - 1.
	 */
	private int index;

	/**
	 * Creates an object from the given index.
	 * @param index
	 */
	public CupLib(int index) {
		this.index = index;
	}
	
	/**
	 * Registers this class in the global environment.
	 * @param state
	 */
	public static void register(LuaState state) {
		initFunctions();
		
		LuaTable cup = new LuaTableImpl();
        // rawset stores the table without consulting any metatable on the environment, replacing
        // any earlier global named cup.
        state.getEnvironment().rawset("cup", cup);
        
        for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
            // Lua name i maps to the instance whose index is i, e.g. names[6] "readBankCards" maps
            // to functions[6], which call routes to readBankCards.
            cup.rawset(names[i], functions[i]);
        }

	}

	/**
	 * Creates all objects.
	 */
	private synchronized static void initFunctions() {
		// The null check inside this synchronized method lets creation happen only once even when
		// two threads register at the same time.
		if (functions == null) {
			functions = new CupLib[NUMBER_OF_FUNCTIONS];
			for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
				functions[i] = new CupLib(i);	
			}
		}
	}

	/**
	 * Get the name of this class' index.
	 */
	@Override
	public String toString() {
        return "cup." + names[index];
	}
	
	@Override
	public int call(LuaCallFrame callFrame, int nArguments) {
		// The returned int is the count of values pushed for Lua; an index outside the known cases
		// falls through and returns 0, so Lua gets no result.
		switch (index) {
		case DO_PAYMENT:
			return doPayment(callFrame, nArguments);
		case DO_BALANCE:
			return doBalance(callFrame, nArguments);
		case CHANGE_PIN:
			return changePin(callFrame, nArguments);
		case SET_DEFAULT_BANK_CARD:
			return setDefaultBankCard(callFrame, nArguments);
		case EDIT_BANK_CARD_NAME:
			return editBankCardName(callFrame, nArguments);	
		case DELETE_BANK_CARDS:
			return deleteBankCards(callFrame, nArguments);
		case READ_BANK_CARDS:
			return readBankCards(callFrame, nArguments);
		case GET_CSN:
			return getCSN(callFrame, nArguments);
		case VERIFY_PIN:
			return verifyPin(callFrame, nArguments);
		case GET_HPID:
			return getHPID(callFrame, nArguments);
		case GET_SN:
			return getSN(callFrame, nArguments);
		case WRITE_BANK_CARD:
			return writeBankCard(callFrame, nArguments);
		case DO_OTA:
			return doOTA(callFrame, nArguments);
		case EXEC_APDU:
			return execApdu(callFrame, nArguments);
		case START:
			return start(callFrame, nArguments);
		case STOP:
			return stop(callFrame, nArguments);
		case GET_BANK_CARD_ROOM:
			return getBankCardRoom(callFrame, nArguments);
		default:
			break;
		}
		return 0;
	}
	
	private int doPayment(LuaCallFrame callFrame, int nArguments) {
		// Expects a table, then id and password strings; getArg checks each argument against the
		// named type.
		BaseLib.luaAssert(nArguments>=3, "Not enough parameter for doPayment");
		LuaTable paaTable = (LuaTable) BaseLib.getArg(callFrame, 1, "table", names[DO_PAYMENT]);
		String id = (String) BaseLib.getArg(callFrame, 2, "string", names[DO_PAYMENT]);
		String pwd = (String) BaseLib.getArg(callFrame, 3, "string", names[DO_PAYMENT]);
        // The id arrives as a string and is parsed here, so a non-numeric id makes
        // Integer.parseInt throw NumberFormatException.
        callFrame.push(CupMobileActivity.getCupMobileActivity().doPayment(paaTable,Integer.parseInt(id), pwd));
        return 1;
	}
	
	private int doBalance(LuaCallFrame callFrame, int nArguments) {
		// Three strings are required, id, password and time in that order; the id is parsed to an
		// int as in doPayment.
		BaseLib.luaAssert(nArguments>=3, "Not enough parameters for doBalance");
		String id = (String) BaseLib.getArg(callFrame, 1, "string", names[DO_BALANCE]);
		String pwd = (String) BaseLib.getArg(callFrame, 2, "string", names[DO_BALANCE]);
		String time = (String) BaseLib.getArg(callFrame, 3, "string", names[DO_BALANCE]);
		callFrame.push(CupMobileActivity.getCupMobileActivity().doBalance(Integer.parseInt(id), pwd, time));
        return 1;
	}
	
	private int changePin(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=2, "Not enough parameters for read property");
		String newPin = (String)BaseLib.getArg(callFrame, 1, "string",names[CHANGE_PIN]);
		// The new PIN is the first argument and the old one the second, and they are passed on in
		// that order.
		String oldPin = (String)BaseLib.getArg(callFrame, 2, "string",names[CHANGE_PIN]);
        // Concatenating with an empty string turns the activity's result into a string;
        // setDefaultBankCard, editBankCardName, deleteBankCards, start and verifyPin do the same.
        callFrame.push(""+CupMobileActivity.getCupMobileActivity().changePin(newPin,oldPin));
        return 1;		
	}
	
    private int setDefaultBankCard(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=1, "Not enough parameters for read property");
		String id = (String) BaseLib.getArg(callFrame, 1, "string", names[SET_DEFAULT_BANK_CARD]);
        callFrame.push(""+CupMobileActivity.getCupMobileActivity().setDefaultBankCard(Integer.parseInt(id)));
        return 1;		
	}
    
    private int editBankCardName(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=2, "Not enough parameters for read property");
		String id = (String)BaseLib.getArg(callFrame, 1, "string",names[EDIT_BANK_CARD_NAME]);
		String newName = (String)BaseLib.getArg(callFrame, 2, "string",names[EDIT_BANK_CARD_NAME]);
        callFrame.push(""+CupMobileActivity.getCupMobileActivity().editBankCardName(Integer.parseInt(id),newName));
        return 1;		
	}
    
    private int deleteBankCards(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=1, "Not enough parameters for read property");
		String id = (String)BaseLib.getArg(callFrame, 1, "string",names[DELETE_BANK_CARDS]);
		// Only one id is taken from Lua; it is wrapped in a one-element array because the activity
		// call takes an array of ids.
		int[] iArrayId={Integer.parseInt(id)};
        callFrame.push(""+CupMobileActivity.getCupMobileActivity().deleteBankCards(iArrayId));
        return 1;		
	}
    
	private int readBankCards(LuaCallFrame callFrame, int nArguments) {
		// Takes no arguments; any passed are ignored, as in getBankCardRoom, start, stop, getSN
		// and getHPID.
		callFrame.push(
				CupMobileActivity.getCupMobileActivity().readBankCards());
		return 1;
	}
	private int getBankCardRoom(LuaCallFrame callFrame, int nArguments) {
		// The result is boxed as a Double, the type Kahlua uses for Lua numbers, so the script
		// sees a plain number.
		callFrame.push(
				new Double(CupMobileActivity.getCupMobileActivity()
						.getFirstAvailableCardRcNo()));
		return 1;
	}
    
    private int writeBankCard(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=1, "Not enough parameters for writeBankCard");
		// The Lua table is handed to the activity as it is; doOTA does the same with its table.
		LuaTable data = (LuaTable) BaseLib.getArg(callFrame, 1, "table", names[WRITE_BANK_CARD]);
		callFrame.push(CupMobileActivity.getCupMobileActivity().writeBankCard(data));
		return 1;
	}
    
    private int doOTA(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=1, "Not enough parameters for doOTA");
		LuaTable data = (LuaTable) BaseLib.getArg(callFrame, 1, "table", names[DO_OTA]);
		callFrame.push(CupMobileActivity.getCupMobileActivity().doOTA(data));
		return 1;
	}    
    
    private int execApdu(LuaCallFrame callFrame, int nArguments){
		BaseLib.luaAssert(nArguments>=1, "Not enough parameters for execApdu");
		String commands = (String) BaseLib.getArg(callFrame, 1, "string", names[EXEC_APDU]);
		callFrame.push(CupMobileActivity.getCupMobileActivity().execApdu(commands));
		return 1;
    }
    private int start(LuaCallFrame callFrame, int nArguments){
        callFrame.push(""+CupMobileActivity.getCupMobileActivity().start(false));
        return 1;
    }
    private int stop(LuaCallFrame callFrame, int nArguments){
    	// Returns 0 because nothing is pushed, so the Lua call yields no value.
    	CupMobileActivity.getCupMobileActivity().stop();
        return 0;
    }
    
    private int getCSN(LuaCallFrame callFrame, int nArguments){
    	// The optional first argument must be a boolean; true reads the number from the card,
    	// while false or no argument falls through to getCSN.
    	if(nArguments>0){
    		Boolean onCardBool=(Boolean)BaseLib.getArg(callFrame, 1, "boolean", names[GET_CSN]);
    		if(onCardBool){
            	callFrame.push(CupMobileActivity.getCupMobileActivity().getCSNFromCard());
            	return 1;
    		}
    	}
        callFrame.push(CupMobileActivity.getCupMobileActivity().getCSN());
        return 1;
    }  
    
    private int getSN(LuaCallFrame callFrame, int nArguments){
        // Applies Utility.myHash to the same value getCSN returns, so this and getCSN without
        // arguments start from one input.
        callFrame.push(Utility.myHash(CupMobileActivity.getCupMobileActivity().getCSN()));
        return 1;
    }  

    private int getHPID(LuaCallFrame callFrame, int nArguments){
        callFrame.push(CupMobileActivity.getCupMobileActivity().getHPID());
        return 1;
    }  
    
    private int verifyPin(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments>=1, "Not enough parameters for read property");
		String pin =(String)BaseLib.getArg(callFrame, 1, "string",names[VERIFY_PIN]);
        callFrame.push(""+CupMobileActivity.getCupMobileActivity().verifyPin(pin));
        return 1;
	}  
}
