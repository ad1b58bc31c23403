/*
 * Serves the login view, adding an error message when an error parameter is sent, and logs users
 * out through the servlet API before redirecting back to it.
 */
package pl.priravik.ssb;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LoginController {
	
	@RequestMapping(value = "login.do", method = RequestMethod.GET)
	public String show(Model model, HttpServletRequest request, @RequestParam(value = "error", required = false) String error) {

		// Presence alone matters: ?error with an empty value still shows the message.
		if (error != null)
		{
			model.addAttribute("error", "Błędne dane logowania");
		}
		
		return "login";
	}
	
	@RequestMapping(value = "logout.do", method = RequestMethod.GET)
	public String logout(HttpServletRequest request){
		System.out.println("Wylogowanie...");
		
		// A failed logout is only printed; the redirect still happens.
		try {
			request.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "redirect:login.do";
	}
}
