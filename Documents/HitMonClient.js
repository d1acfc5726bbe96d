// Hi-Track Monitor: script of the logon frameset. The pages framed in it call
// these functions as top.passwordCheck, top.checkWeight and top.localWeight.

// User Management form: a password field NAME has a twin NAME_confirm, and
// both must hold the same text before the form is sent.
function passwordCheck(form) {
  for (var i = 0; i < form.elements.length; i++) {
    var field = form.elements[i];
    if (field.type != "password") continue;
    var twin = form.elements[field.name + "_confirm"];
    if (twin && twin.value != field.value) {
      alert("The two entries of '" + field.name + "' differ: type the same password in both.");
      twin.focus();
      return false;
    }
  }
  return true;
}

// Debug/Trace form: each trace category costs the monitor its weight (in
// percent); together the checked ones should stay within 100.
var traceLimit = 100;

function traceWeight(form, weights, names) {
  var total = 0;
  for (var i = 0; i < names.length; i++) {
    var box = form.elements[names[i]];
    if (box && box.checked) total += weights[i];
  }
  return total;
}

// called as a check-box changes: warn once the checked ones weigh too much
function localWeight(box, weights, names) {
  var total = traceWeight(box.form, weights, names);
  window.status = "Trace load: " + total + "%";
  if (box.checked && total > traceLimit)
    alert("The trace options now checked load the monitor by " + total + "% (limit " + traceLimit + "%).");
}

// called as the form is sent: too heavy a choice must be confirmed
function checkWeight(form, weights, names) {
  var total = traceWeight(form, weights, names);
  if (total <= traceLimit) return true;
  return confirm("The trace options checked load the monitor by " + total + "% and will slow it. Save them anyway?");
}
