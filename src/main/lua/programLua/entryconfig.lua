-- Entry script, run first by ClientEngine.start (compiled to programLua/entryconfig.hps).
-- It defines the globals the client calls and shows the first screen.

-- Named styles; an item picks one with style = "name".
DEFAULT_STYLE = {
	{name = "title", color = 0x1e3a5f, font = {size = 16, style = 1}},
	{name = "text", color = 0x333333},
}

-- TextField's check of an e-mail field: true when text looks like an address.
function emailCheck(text, title)
	return text ~= nil and string.find(text, "^[%w%._%-]+@[%w_%-]+%.[%w%._%-]+$") ~= nil
end

local home = scrLib.create({
	id = "home",
	titlebar = {titlename = "手机支付"},
	container = {type = "Container", items = {
		{type = "StringItem", id = "welcome", style = "title", label = "欢迎使用手机支付"},
		{type = "StringItem", id = "version", style = "text", label = "版本 " .. global.version},
	}},
})
ui.show(home)
