/*
 * Turns a portal template into inert HTML for the preview WebView. It strips template-only blocks,
 * scripts and $(...) placeholders and disables form submission. It can also swap the login form
 * for a canned page matching the chosen state, then injects a small script before </body>.
 */
package com.garnotia.mikrotik;

/** Converts a MikroTik page into a static local preview. */
final class PortalPreviewHtml {
    static String render(String html, int state) {
        // The chap-id and error blocks are removed whole before the generic $(...) pass, since
        // that pass would delete their markers and leave the inner markup behind. Non-greedy
        // patterns stop at the nearest $(endif).
        String value = html
                .replaceAll("(?s)\\$\\(if chap-id\\)<form name='sendin'.*?\\$\\(endif\\)", "")
                .replaceAll("(?s)\\$\\(if error\\).*?\\$\\(endif\\)", "")
                .replaceAll("(?s)<script.*?</script>", "")
                .replaceAll("\\$\\([^)]*\\)", "")
                .replaceAll("onsubmit=\"[^\"]*\"", "onsubmit=\"return false\"")
                .replaceAll("onsubmit='[^']*'", "onsubmit='return false'")
                .replace("action=''", "action='#'");
        // State 0 keeps the login form. States 1–3 replace each single-quoted login form with
        // canned HTML, and any other positive state deletes it. quoteReplacement keeps $ in the
        // body literal.
        if (state > 0) {
            String body = state == 3
                    ? "<h2>Logged out</h2><p>Thank you for using this Wi-Fi.<br>Session time: 15m<br>Download: 125 MB · Upload: 12 MB</p><button type='button'>Log in again</button>"
                    : state == 2
                    ? "<h2>Session status</h2><p>Username: DEMO123<br>IP: 192.168.88.10<br>Online time: 15m<br>Download: 125 MB<br>Upload: 12 MB</p><button type='button'>Log out</button>"
                    : state == 1
                    ? "<h2>Connected</h2><p>Your Wi-Fi session is ready.</p><button type='button'>Continue browsing</button>"
                    : "";
            value = value.replaceAll("(?s)<form name='login'.*?</form>",
                    java.util.regex.Matcher.quoteReplacement(body));
        }
		// The script is added at each </body>; a template without one gets none and relies only on
		// the rewritten onsubmit attributes.
		return value.replace("</body>",
				"<script>(function(){"
				+ "window.portalMode=function(mode){"
				+ "var account=mode==='account',pass=document.getElementById('portalPassword'),"
				+ "voucher=document.getElementById('voucherTab'),member=document.getElementById('accountTab');"
				+ "if(pass){pass.style.display=account?'block':'none';pass.required=account;pass.value='';}"
				+ "if(voucher){voucher.className='mode-tab'+(account?'':' active');voucher.setAttribute('aria-pressed',account?'false':'true');}"
				+ "if(member){member.className='mode-tab'+(account?' active':'');member.setAttribute('aria-pressed',account?'true':'false');}};"
				+ "document.addEventListener('DOMContentLoaded',function(){"
				+ "if(document.getElementById('voucherTab')&&document.getElementById('accountTab'))window.portalMode('voucher');});"
				+ "document.addEventListener('submit',function(e){e.preventDefault();});"
				+ "})();</script></body>");
    }
}
