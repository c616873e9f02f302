/*
 * Builds JavaScript snippets for a hotspot login page, and each method returns an empty string
 * when its feature is off. The snippets rely on get, put and clear helpers, a form f and
 * window.portalSubmit being in scope. A submit records the attempt mode and code; after an error
 * on a code attempt, the retry script resubmits the same code with a blank password.
 */
package com.garnotia.mikrotik;

final class VoucherPortalAuth {
    private VoucherPortalAuth() {}

    /**
     * Portal mode takes precedence. The password becomes the code, or empty when next is 'blank';
     * in account mode the password field is left as typed.
     */
    static String submitMode(boolean portalMode, boolean userManagerAuth) {
        if (portalMode) {
            return "var code=f.elements['username'].value.trim(),mode=get('next')==='blank'?'blank':'code';"
                    + "put('attempt',mode);put('code',code);try{sessionStorage.removeItem('sc-portal-next');}catch(e){}"
                    + "f.elements['password'].value=mode==='blank'?'':code;";
        }
        if (userManagerAuth) {
            return "var code=f.elements['username'].value.trim(),account=get('mode')==='account',mode=account?'account':(get('next')==='blank'?'blank':'code');"
                    + "put('attempt',mode);put('code',code);try{sessionStorage.removeItem('sc-portal-next');}catch(e){}"
                    + "if(!account)f.elements['password'].value=mode==='blank'?'':code;";
        }
        return "";
    }

    /**
     * A failed 'code' attempt stores next=blank and resubmits after 120 ms. A second failure finds
     * attempt 'blank' and calls clear(), so the retry happens only once.
     */
    static String retryScript(boolean any) {
        if (!any) return "";
        return "document.addEventListener('DOMContentLoaded',function(){var err=document.getElementById('authError'),message=err?err.textContent.trim():'';"
                + "if(!message){clear();return;}if(get('attempt')==='code'){var code=get('code');if(code){put('next','blank');"
                + "var f=document.forms['login'];f.elements['username'].value=code;setTimeout(function(){if(f.requestSubmit)f.requestSubmit();else window.portalSubmit();},120);return;}}clear();});";
    }

    /**
     * Debounced auto-submit: codes under 4 characters are ignored, and a submit happens only if
     * the value is unchanged 1800 ms later and not in account mode; Enter submits at once.
     */
    static String autoSubmitScript(boolean nativeBridge) {
        if (!nativeBridge) return "";
        return "document.addEventListener('DOMContentLoaded',function(){var f=document.forms['login'],code=f&&f.elements['username'];if(!code)return;var timer=0;"
                + "function schedule(){window.clearTimeout(timer);if(get('mode')==='account')return;var value=code.value.trim();if(value.length<4)return;"
                + "timer=window.setTimeout(function(){if(code.value.trim()===value&&get('mode')!=='account')window.portalSubmit();},1800);}"
                + "code.addEventListener('input',schedule);code.addEventListener('keydown',function(e){if(e.key==='Enter'){e.preventDefault();window.clearTimeout(timer);window.portalSubmit();}});"
                + "if(code.value)schedule();});";
    }
}
