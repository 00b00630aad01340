// Stand-in for the IAB Open Measurement SDK service script (omsdk_v1.js), which no registry serves.
// It only marks that the OM SDK script was injected; it measures nothing.
(function () {
  if (window.omidSessionInterface) return;
  window.omidSessionInterface = { standIn: true, events: [] };
})();
