-- ISO8583 field definitions of the OTA exchange (compiled to /def8583.hps, read by ProtocolDef).
-- length: fixed length in characters; variable: digits of the length prefix / 2 (0 = fixed);
-- dataType 0: text, sent as the hex of its UTF-8 bytes.
data = {
	{index = 2, name = "cardNo", length = 0, variable = 1, dataType = 0},
	{index = 3, name = "processCode", length = 6, variable = 0, dataType = 0},
	{index = 4, name = "amount", length = 12, variable = 0, dataType = 0},
	{index = 11, name = "traceNo", length = 6, variable = 0, dataType = 0},
	{index = 12, name = "localTime", length = 6, variable = 0, dataType = 0},
	{index = 13, name = "localDate", length = 4, variable = 0, dataType = 0},
	{index = 37, name = "refNo", length = 12, variable = 0, dataType = 0},
	{index = 39, name = "responseCode", length = 2, variable = 0, dataType = 0},
	{index = 41, name = "terminalId", length = 8, variable = 0, dataType = 0},
	{index = 48, name = "addData", length = 0, variable = 2, dataType = 0},
}
